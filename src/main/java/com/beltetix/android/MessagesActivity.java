package com.beltetix.android;

// SKELETON: completed by its issue.
public class MessagesActivity extends ToolbarActivity {
}
