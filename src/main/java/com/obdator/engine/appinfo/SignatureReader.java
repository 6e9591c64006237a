/*
 * Extracts the first signature block from an APK and fingerprints its certificates.
 * loadInstalledSignatures resolves an installed package to its source APK path for loadSignatures.
 * loadSignatures copies the first zip entry whose name contains .RSA or .DSA into memory, then
 * records an MD5 checksum from its certificates. A null return means the package or file could not
 * be read, and an empty list means no entry matched.
 */
package com.obdator.engine.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SignatureReader {
	
	static ArrayList<SerializedFile> loadInstalledSignatures(
			Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		// A missing PackageManager and an unknown package name both return null, the same result
		// as an unreadable APK.
		if (packageManager == null) {
			return null;
		}
		ArrayList<SerializedFile> files;
		try {
			files = loadSignatures(
				packageManager.getApplicationInfo(packageName, 0).sourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			files = null;
		}
		return files;
	}

	static ArrayList<SerializedFile> loadSignatures(String filePath) {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ArrayList<SerializedFile> files;
		try {
			files = new ArrayList<>();
			fis = new FileInputStream(filePath);
			zis = new ZipInputStream(fis);
			ZipEntry entry;
			ByteArrayOutputStream baos;
			BufferedOutputStream bos;
			int count;
			byte data[] = new byte[4096];
			while ((entry = zis.getNextEntry()) != null) {
				// contains is case-sensitive and matches anywhere in the path, so
				// META-INF/CERT.RSA qualifies but cert.rsa does not.
				if (!entry.isDirectory()
						&& (entry.getName().contains(".RSA")
							|| entry.getName().contains(".DSA"))) {
					baos = new ByteArrayOutputStream();
					bos = new BufferedOutputStream(baos, 4096);
					// ZipInputStream.read returns -1 at the end of the current entry, not of the
					// archive, so this loop copies exactly one entry's bytes.
					while ((count = zis.read(data, 0, 4096)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
					bos.close();
					files.add(new SerializedFile(entry.getName(), baos.toByteArray()));
					zis.closeEntry();
					// only the first signature block is read
					break;
				}
			}
			if (files.size() > 0) {
				computeCertificateHashes(files);
				storeSignatures(filePath, files);
			}
		} catch (IOException e) {
			files = null;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) { }
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) { }
			}
		}
		return files;
	}

	/**
	 * A file whose bytes fail to parse or yield no certificate gets a null checksum.
	 */
	private static void computeCertificateHashes(ArrayList<SerializedFile> sigs) {

		int index = 0;
		while (index < sigs.size()) {
			ByteArrayInputStream cert_stream = new ByteArrayInputStream(
				sigs.get(index).getData());
			CertificateFactory cert_factory;
			Collection<? extends Certificate> cert_chain;
			try {
				cert_factory = CertificateFactory.getInstance("X509");
				cert_chain = cert_factory.generateCertificates(cert_stream);
			} catch (CertificateException e) {
				sigs.get(index).setChecksum(null);
				cert_chain = null;
			}
			if (cert_chain != null && !cert_chain.isEmpty()) {
				Certificate certs[] = cert_chain.toArray(
					new Certificate[cert_chain.size()]);
				// Every certificate in a chain writes to the same file's checksum, so the last
				// certificate decides the result, and a later failure replaces an earlier hash
				// with null.
				for (Certificate cert : certs) {
					try {
						byte[] der = ((X509Certificate) cert).getEncoded();
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						byte[] md5sum = md5.digest(der);
						StringBuilder sb = new StringBuilder();
						for (byte b : md5sum) {
							// Masking with 0xFF maps a negative byte into 0 to 255, and the zero
							// pad keeps two digits. Byte -1 gives "ff", and byte 10 gives "a",
							// padded to "0a", so each checksum has 32 hex characters.
							String hex = Integer.toHexString(0xFF & b);
							if (hex.length() == 1) {
								sb.append("0");
							}
							sb.append(hex);
						}
						sigs.get(index).setChecksum(sb.toString());
					} catch (ClassCastException | NoSuchAlgorithmException
							| CertificateEncodingException e) {
						sigs.get(index).setChecksum(null);
					}
				}
			} else {
				sigs.get(index).setChecksum(null);
			}
			++index;
		}
	}

	private static void storeSignatures(String fileName, ArrayList<SerializedFile> sigs) {
		return;
	}
	
}
