/*
 * Platform hook through which shared code deletes a file named by a string.
 */
package com.midafen.shotvibelib;

public interface FileSystemManager {
	void deleteFile(String filename);
}
