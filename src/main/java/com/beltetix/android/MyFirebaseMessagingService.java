package com.beltetix.android;

import com.google.firebase.messaging.FirebaseMessagingService;

// SKELETON: completed by its issue.
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static int NOTIFICAION_ID = 1;
}
