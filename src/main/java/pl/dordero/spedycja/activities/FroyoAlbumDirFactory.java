/*
 * Resolves an album's directory as a subfolder named after the album inside the shared public
 * pictures directory.
 */
package pl.dordero.spedycja.activities;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the shared pictures folder.
 */
class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		// Only builds the path; the folder is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
