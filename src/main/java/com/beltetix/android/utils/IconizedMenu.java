/*
 * Wraps a menu builder and a popup helper anchored to the given view, with icons forced on.
 * Callers fill getMenu, for example through getMenuInflater, then call show. A selected item is
 * handed to the listener set by setOnMenuItemClickListener.
 */
package com.beltetix.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu anchored to a view that, unlike PopupMenu, shows each item's icon.
 */
@SuppressLint("RestrictedApi")
public class IconizedMenu implements MenuBuilder.Callback {
    private final Context context;
    private final MenuBuilder menu;
    private final MenuPopupHelper popup;
    private OnMenuItemClickListener listener;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public IconizedMenu(Context context, View anchor) {
        this.context = context;
        menu = new MenuBuilder(context);
        // Registering this object as the menu's callback is what routes a selected item to
        // onMenuItemSelected.
        menu.setCallback(this);
        popup = new MenuPopupHelper(context, menu, anchor);
        popup.setForceShowIcon(true);
    }

    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(context);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        popup.show();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
        // With no listener set, the selection is reported as unhandled by returning false.
        return listener != null && listener.onMenuItemClick(item);
    }

    @Override
    public void onMenuModeChange(@NonNull MenuBuilder menu) {
    }
}
