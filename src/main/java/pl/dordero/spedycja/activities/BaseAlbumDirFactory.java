/*
 * Gives an album's folder as dcim/<name> under the external storage root, and does not create it.
 */
package pl.dordero.spedycja.activities;

import android.os.Environment;

import java.io.File;

/**
 * Albums in the camera folder of the external storage.
 */
class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory(), "dcim/" + albumName);
	}
}
