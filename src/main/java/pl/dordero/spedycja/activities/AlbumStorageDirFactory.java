/*
 * Declares a single abstract lookup from an album name to a directory File.
 */
package pl.dordero.spedycja.activities;

import java.io.File;

abstract class AlbumStorageDirFactory
{
	public abstract File getAlbumStorageDir(String albumName);
}
