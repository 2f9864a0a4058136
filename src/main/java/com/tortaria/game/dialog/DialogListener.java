/*
 * Callback pair that showDialog wires to numbered buttons and to cancelling.
 */
package com.tortaria.game.dialog;

import androidx.appcompat.app.AlertDialog;

public interface DialogListener {
    void onBtnClick(AlertDialog dialog, int id);

    void onCancel(AlertDialog dialog);
}
