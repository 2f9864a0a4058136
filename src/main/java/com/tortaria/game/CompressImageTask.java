/*
 * Writes a Bitmap as a quality-100 JPEG to images/shared_image.jpg in the cache directory on a
 * background thread, then passes the File to the listener on the main thread. execute must receive
 * a Context followed by the Bitmap.
 */
package com.tortaria.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class CompressImageTask extends AsyncTask<Object, Void, File> {

    OnImageCompressedListener listener;
    CompressImageTask(OnImageCompressedListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Object... objects) {

        // The parameter order is fixed: index 0 is the Context and index 1 is the Bitmap.
        Context context = (Context) objects[0];
        Bitmap bitmap = (Bitmap) objects[1];

        // Save the bitmap to a file
        File imageDir = new File(context.getCacheDir(), "images");
        File imageFile = null;
        try {
            imageDir.mkdirs();
            // A fixed file name means each run overwrites the previous image.
            imageFile = new File(imageDir, "shared_image.jpg");
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    @Override
    protected void onPostExecute(File imageFile) {
        super.onPostExecute(imageFile);

        // A null listener simply drops the result.
        if (listener != null) {
            listener.onImageCompressed(imageFile);
        }
    }

    interface OnImageCompressedListener {
        void onImageCompressed(File result);
    }
}
