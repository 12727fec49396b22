package com.dorvotra.powerapp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Unzips the archive into the folder that holds it, replacing files of the same name. An
	 * entry whose path leads out of that folder stops the unzip with an IOException.
	 */
	public static void decompress(String src) throws IOException {
		File dir = new File(src).getCanonicalFile().getParentFile();
		String base = dir.getPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(src));
		try {
			byte[] buf = new byte[8192];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(dir, entry.getName()).getCanonicalFile();
				if (!(target.getPath() + File.separator).startsWith(base)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
