/*
 * Saves or deletes a doodle picture: deletion goes through AtomicFile and counts as done only if
 * the file is gone, while saving compresses the bitmap as PNG into an AtomicFile write that is
 * committed on success and rolled back on failure. Any failure posts ViewTask mode 1 to the view's
 * thread.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.util.AtomicFile;

import com.torvitix.minimal.DoodleView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Deletes the saved picture or writes it as PNG through an AtomicFile, and
 * tells the view when that fails.
 */
public final class BitmapSaveTask implements Runnable {

    public final File file;
    public final Bitmap bitmap;
    public final boolean delete;
    public final DoodleView view;

    public BitmapSaveTask(File file, Bitmap bitmap, boolean delete, DoodleView v) {
        this.file = file;
        this.bitmap = bitmap;
        this.delete = delete;
        this.view = v;
    }

    @Override
    public void run() {
        Bitmap copy = this.bitmap;
        AtomicFile af = new AtomicFile(file);
        boolean ok;
        if (delete) {
            af.delete();
            ok = !file.exists();
        } else {
            FileOutputStream fos = null;
            ok = false;
            try {
                fos = af.startWrite();
                // PNG is lossless, so quality 100 has no effect; a false return is turned into an
                // IOException so both failures share the rollback path.
                if (copy.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    af.finishWrite(fos);
                    ok = true;
                } else {
                    throw new IOException("compress");
                }
            } catch (IOException e) {
                // fos is null when startWrite itself threw, and then there is no write to roll
                // back.
                if (fos != null) af.failWrite(fos);
            }
        }
        if (!ok) {
            DoodleView h = view;
            // The failure is posted to the view instead of handled on this thread.
            h.post(new ViewTask(h, 1));
        }
    }
}
