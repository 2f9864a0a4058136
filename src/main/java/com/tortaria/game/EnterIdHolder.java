/*
 * A RecyclerView holder that finds the ID field and add-friend button once, so an adapter can bind
 * them directly.
 */
package com.tortaria.game;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

class EnterIdHolder extends RecyclerView.ViewHolder {
    EditText etId;
    ImageButton btnAdd;

    EnterIdHolder(View v) {
        super(v);
        etId = v.findViewById(R.id.et_id);
        btnAdd = v.findViewById(R.id.btn_add_friend);
    }
}
