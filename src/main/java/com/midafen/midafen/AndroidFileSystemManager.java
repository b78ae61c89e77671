/*
 * Deletes a file by path for the shared library; File.delete's boolean result is not checked.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.FileSystemManager;

import java.io.File;

public class AndroidFileSystemManager implements FileSystemManager {
    @Override
    public void deleteFile(String filename) {
        new File(filename).delete();
    }
}
