/*
 * Keeps the app password as a serialized SealedObject, encrypted with a DES key that is itself
 * serialized to a separate file in the same private folder. Before any read or write, checkAccess
 * makes sure the folder exists and that both files can be reached by this process. It runs su
 * commands to create the folder and to chown files this process cannot reach. Each static entry
 * point works on a fresh instance, so the cached process name lasts only one call. The quick check
 * never runs su.
 */
package com.fenroza.aqlib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

public class PasswordManager {

	private static final String MASTER = "/data/data-private/";
	private static final String FOLDER = "/data/data-private/appquarantine/";
	private static final String PASSWORD_FILE = FOLDER + "aqseal.dat";
	private static final String KEY_FILE = FOLDER + "aqkey.dat";

	private static final String TAG = "PasswordManager";

	/**
	 * First column of the ps output for this process, cached on first use by updateProcessName and
	 * used as both user and group in chown.
	 */
	private String m_processName = "";

	public static Boolean quick_check() {
		String decrypted = "";
		PasswordManager pm = new PasswordManager();
		// A quick check runs no su commands, so files the process cannot reach yet count as
		// absent; decrypted then stays "" and the result is false.
		if (pm.checkAccess(true) == true) {
			try {
				decrypted = pm.decrypt();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				decrypted = null;
			}
		}
		// a stored password that cannot be read counts as a password
		return decrypted == null || decrypted.length() > 0;
	}

	/**
	 * Returns "" when no password is set, and null when one is stored but cannot be read, so
	 * that callers deny access.
	 */
	public static String read() {
		String decrypted = "";
		PasswordManager pm = new PasswordManager();
		// When checkAccess fails but File.exists still sees the password file, read reports null
		// rather than "", so callers deny access.
		if (pm.checkAccess(false) == true) {
			try {
				decrypted = pm.decrypt();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				decrypted = null;
			}
		} else if (new File(PASSWORD_FILE).exists()) {
			decrypted = null;
		}
		return decrypted;
	}

	public static boolean store(String password) {
		PasswordManager pm = new PasswordManager();
		// The access result is ignored. encrypt then creates the key file if needed and writes the
		// password file, returning false if either cannot be written.
		pm.checkAccess(false);
		return pm.encrypt(password);
	}

	private boolean checkAccess(boolean quickCheck) {
		File folder = new File(FOLDER);
		// The folder is only created outside a quick check, and mkdirs runs only when the su call
		// returned a non-null result.
		if (folder.exists() == false && quickCheck == false) {
			List<String> result = eu.chainfire.libsuperuser.Shell.run("su",
					new String[] { "mkdir " + MASTER,
							"chown system.system " + MASTER,
							"chmod 777 " + MASTER }, null, true);
			if (result != null) {
				folder.mkdirs();
				eu.chainfire.libsuperuser.Shell.run(
						"su",
						new String[] { "chmod 771 " + MASTER }, null, true);
			}
		}
		// Both files must be reachable. The key file is checked first, and the password file is
		// not checked if that fails.
		return checkFileOwner(KEY_FILE, quickCheck)
				&& checkFileOwner(PASSWORD_FILE, quickCheck);
	}

	private boolean checkFileOwner(String filename, boolean quickCheck) {
		// A file this process cannot reach is looked up through su with ls. When ls lists it,
		// ownership is moved to this process, and the file counts as present if the chown
		// succeeds.
		boolean file_exists = Tools.fileAccessible(filename);
		if (!file_exists && quickCheck == false) {
			List<String> result = eu.chainfire.libsuperuser.Shell.run("su",
					new String[] { "ls " + filename }, null, false);
			if (result != null && result.isEmpty() == false) {
				file_exists = fixFileOwner(filename);
			}
		}
		return file_exists;
	}

	private void updateProcessName() {
		if (m_processName.length() < 1) {
			List<String> result = eu.chainfire.libsuperuser.Shell.run("su",
					new String[] { "ps -p " + android.os.Process.myPid() },
					null, true);
			if (result != null && result.isEmpty() == false) {
				String fields[] = result.get(1).split(" ");
				m_processName = fields[0];
			}
		}
	}

	private boolean fixFileOwner(String filename) {
		updateProcessName();
		// The folder is chowned along with the file, so the process owns both.
		List<String> result = eu.chainfire.libsuperuser.Shell.run("su",
				new String[] {
						"chown " + m_processName + "." + m_processName + " "
								+ FOLDER,
						"chown " + m_processName + "." + m_processName + " "
								+ filename }, null, true);
		return result != null;
	}

	private String decrypt() throws Exception {
		String password = null;
		// Without a stored key no decryption is tried and null is returned, which read and
		// quick_check treat as an unreadable password.
		SecretKey key = getSecretKey(false);
		if (key != null) {
			SealedObject sealedObject = (SealedObject) readFromFile(PASSWORD_FILE);

			if (sealedObject != null) {
				Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE);
				if (cipher != null) {
					password = (String) sealedObject.getObject(cipher);
				}
			}
		}
		return password;
	}

	private boolean encrypt(String password) {
		boolean successful = false;
		// A key is generated and saved on the first store; later stores reuse it as long as it can
		// be read.
		SecretKey key = getSecretKey(true);
		Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE);
		SealedObject sealedObject = encrypt(cipher, password);
		if (sealedObject != null) {
			try {
				successful = writeToFile(PASSWORD_FILE, sealedObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return successful;
	}

	/**
	 * Any failure, including a null cipher, gives null, which encrypt reports as false.
	 */
	private SealedObject encrypt(Cipher cipher, String password) {
		SealedObject sealedObject = null;
		try {
			if (cipher != null)
				sealedObject = new SealedObject(password, cipher);
		} catch (Exception e) {
		}
		return sealedObject;
	}

	private Cipher getCipher(SecretKey key, int mode) {
		Cipher cipher = null;
		try {
			if (key != null) {
				cipher = Cipher.getInstance("DES");
				cipher.init(mode, key);
			}
		} catch (Exception e) {
			cipher = null;
		}
		return cipher;
	}

	/**
	 * Reads the saved key. With genNewIfNecessary false, a missing key returns null; with true, a
	 * new key is generated and returned only if it was written to the key file.
	 */
	private SecretKey getSecretKey(boolean genNewIfNecessary) {
		try {
			SecretKey key = (SecretKey) readFromFile(KEY_FILE);
			if (key != null || genNewIfNecessary == false)
				return key;

			key = KeyGenerator.getInstance("DES").generateKey();
			if (writeToFile(KEY_FILE, key)) {
				return key;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Read failures are logged and give null; only failures while closing the streams are thrown.
	 */
	private Object readFromFile(String filename) throws Exception {
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
		Object object = null;
		try {
			fileIn = new FileInputStream(new File(filename));
			objectIn = new ObjectInputStream(fileIn);
			object = objectIn.readObject();
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
		} finally {
			if (objectIn != null)
				objectIn.close();
			if (fileIn != null)
				fileIn.close();
		}
		return object;
	}

	/**
	 * Returns false on any write failure; the file is overwritten whole each time, since the
	 * stream does not append.
	 */
	private boolean writeToFile(String filename, Object object)
			throws Exception {
		boolean successful = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(new File(filename));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
			successful = true;
		} catch (Exception ex) {
		} finally {
			if (oos != null)
				oos.close();
			if (fos != null)
				fos.close();
		}
		return successful;
	}
}
