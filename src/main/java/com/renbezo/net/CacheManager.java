/*
 * Keeps a disk cache of downloaded URL bodies under the app's netCache directory, with a static
 * map from URL to file shared by all instances. putUrl maps the URL to a path inside the root with
 * createFile, opens it with getOutputStream, and copies the input through pooled 3 KB buffers in
 * write. It records the entry only when the copy completes. A timer runs cacheChecker, which drops
 * entries whose files are gone and, above 5 MB, deletes the oldest-modified files down to half
 * that. The constructor starts an asynchronous wipe of the whole cache.
 */
package com.renbezo.net;

import android.util.Log;

import com.renbezo.util.Macros;
import com.renbezo.util.ObjectPool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	 
	static final String TAG = "CacheManager";
	
	static final String CACHE_ROOT = "netCache";
	static final int READ_BUFFER_SIZE = 3 * 1024; // 3K
	static final int MAX_FILE_CREATE_TRIES = 3;
	
	private static final long CACHE_CHECK_INTERVAL = 1000*60*2; // 2 minutes
	private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5 MB
	
	/**
	 * Field initializers run before the constructor body, so both flags are already true when the
	 * constructor tests them.
	 */
	boolean clearOnInit = true;
	boolean autoTrim = true;
	
	private long cacheSize = -1;
	private long lastCacheCheckTime = -1;
	
	File cacheRootDir;
	final BufferPool bufferPool = new BufferPool();
	
	/**
	 * Static, so close() on any instance clears the entries for all of them.
	 */
	static final ConcurrentHashMap<String, File> entryMap =
			new ConcurrentHashMap<String, File>(64, 0.75f, 5);
	
	Timer trimTimer;
	final long TRIM_INTERVAL = 1000*60*5; // 5 minutes
	
	/**
	 * clear() deletes the root directory itself on a background thread, so the directory made here
	 * may vanish after the constructor returns; createFile and getOutputStream recreate missing
	 * directories.
	 */
	public CacheManager() {
		cacheRootDir = Macros.FS_APPLICATION().getFileStreamPath(CACHE_ROOT);
		if (!cacheRootDir.exists()) {
			cacheRootDir.mkdirs();
		}
		if (clearOnInit) {
			clear();
		}
		if (autoTrim) {
			initTrim();
		}
	}
	
	public synchronized void close() {
		if (trimTimer != null) {
			trimTimer.cancel();
			trimTimer = null;
		}
		if (entryMap != null) {
			entryMap.clear();
		}
		cacheRootDir = null;
	}
	
	public synchronized void reduceSize() {
		
	}
	
	public void flush() {
		
	}
	
	public boolean hasUrl(final String fileUrl) {
		return entryMap.containsKey(fileUrl);
	}
	
	public InputStream getUrl(final String fileUrl) {
		File f = entryMap.get(fileUrl);
		InputStream in = null;
		if (f != null) {
			try {
				in = new FileInputStream(f);
			}
			catch (FileNotFoundException e) {
				Log.e(TAG, "Unable to open cache file for " + fileUrl, e);
			}
		}
		return in;
	}

	/**
	 * A contentLength of zero or less means unknown, so write reads until end of stream. A short
	 * copy deletes the file and returns false. An exception deletes the file, drops the URL's
	 * entry and is rethrown.
	 */
	public boolean putUrl(final String url, final InputStream in, int contentLength) throws Exception {
		boolean result = false;
		File f = createFile(url);
		if (f == null) return result;
		OutputStream out = getOutputStream(f);
		if (out == null) return result;
		try {
			if (contentLength <= 0) contentLength = Integer.MAX_VALUE;
			result = write(out, in, contentLength);
			if (result) {
				entryMap.put(url, f);
			}
			else {
				//noinspection ResultOfMethodCallIgnored
				f.delete();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error writing data to cache (" + url + "): ", e);
			if (f != null) {
				//noinspection ResultOfMethodCallIgnored
				f.delete();
			}
			entryMap.remove(url);
			throw e;
		}
		finally {
			if (out != null) {
				try { out.close(); }
				catch (IOException ioe) { Log.e(TAG, "Error closing out stream:", ioe); }
			}
		}
		return result;
	}
	
	/**
	 * Opens a stream only for a file that does not exist yet. If the file exists on every pass,
	 * the loop ends with null and putUrl returns false. A createNewFile failure returns null only
	 * when i is 2; otherwise control falls through to the FileOutputStream constructor.
	 */
	OutputStream getOutputStream(final File f) {
		FileOutputStream out = null;
		try {
			for (int i = 0; i < MAX_FILE_CREATE_TRIES; i++) {
				if (!f.exists()) {
					File parentDir = f.getParentFile();
					if (!parentDir.exists()) {
						if (!f.getParentFile().mkdirs()) {
							Log.w(TAG, "Error creating parent directories: " + parentDir);
						}
					}
					try {
						f.createNewFile();
					}
					catch (IOException e1) {
						if (i == 2) {
							Log.e(TAG, "Error creating file '" + f + 
									" (" + ((f != null) ? f.getAbsolutePath() : "<null>") + "): ", e1);
							return out;
						}
					}
					out = new FileOutputStream(f);
					break;
				}
			}
		}
		catch (FileNotFoundException e) {
			// the file could not be opened; null is returned
		}
		return out;
	}
	
	private boolean write(final OutputStream out, final InputStream in, final int contentLength) throws IOException {
		byte[] buffer = null;
		int bytesRead, bytesDownloaded = 0;
		try {
			int readSize = Math.min(contentLength, READ_BUFFER_SIZE);
			buffer = bufferPool.obtain();
			if (buffer == null) buffer = bufferPool.obtain();
			remainingDataCheck : while (bytesDownloaded < contentLength) {
				int remaining = contentLength - bytesDownloaded;
				// Integer division gives zero only when fewer than 3072 bytes remain, so the last
				// read is cut to fit. For example, 7000 expected bytes are read as 3072, 3072,
				// then 856.
				if ((remaining / READ_BUFFER_SIZE) == 0) readSize = remaining;
				bytesRead = in.read(buffer, 0, readSize);
				if (bytesRead == -1) break remainingDataCheck;
				bytesDownloaded += bytesRead;
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			// Integer.MAX_VALUE marks an unknown length, which counts as success at end of stream.
			// With 7000 bytes expected and end of stream at 5000, this returns false.
			return contentLength == Integer.MAX_VALUE || bytesDownloaded >= contentLength;
		}
		finally {
			if (bufferPool != null) {
				bufferPool.recycle(buffer);
			}
			if (out != null) {
				try { out.close(); }
				catch (IOException ioe) { Log.e(TAG, "Error closing out stream:", ioe); }
			}
		}
	}
	
	File createFile(final String filePath) {
		File f = null;
		if (filePath != null) {
			int start = 0;
			if (filePath.startsWith("http://")) { start = 7; }
			int lastSlash = filePath.lastIndexOf('/');
			String path = null, filename;
			if (lastSlash >= start) {
				path = filePath.substring(start, lastSlash);
				filename = filePath.substring(lastSlash + 1);
			}
			else {
				filename = filePath.substring(start);
			}
			try {
				File dir;
				if (path != null) {
					dir = new File(cacheRootDir, path);
				}
				else {
					dir = cacheRootDir;
				}
				File candidate = new File(dir, filename);
				if (isWithinCacheRoot(dir) && isWithinCacheRoot(candidate)) {
					if (!dir.exists()) dir.mkdirs();
					f = candidate;
				}
				else {
					Log.w(TAG, "Cache path outside cache root for " + filePath);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Error loading file " + filePath, e);
			}
		}
		return f;
	}
	
	private boolean isWithinCacheRoot(final File f) throws IOException {
		String root = cacheRootDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The added separator stops a sibling such as netCacheOld from counting as inside
		// netCache; canonical paths resolve any .. segments first.
		return path.equals(root) || path.startsWith(root + File.separator);
	}
	
	public boolean purgeUrl(final String fileUrl) {
		File f = entryMap.get(fileUrl);
		if (f == null) return false;
		entryMap.remove(fileUrl);
		return delete(f);
	}
	
	public void clear() {
		new Thread(clearCache).start();
	}
	
	final Runnable clearCache = new Runnable() {
		public void run() {
			long start = System.currentTimeMillis();
			try {
				if (!delete(cacheRootDir)) {
					Log.w(TAG, "Error deleting cache root directory!");
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Error clearing cache:", e);
			}
			entryMap.clear();
			Log.d(TAG, "File cache clear elapsed time (ms): " + (System.currentTimeMillis() - start));
		}
	};
	
	/**
	 * Depth-first, so children go before their directory. The first failure stops the walk and
	 * returns false, leaving the remaining entries on disk.
	 */
	public static boolean delete(File dirOrFile) {
		if (dirOrFile.isDirectory()) {
			for (String child : dirOrFile.list()) {
				if (!delete(new File(dirOrFile, child))) {
					return false;
				}
			}
		}
		return dirOrFile.delete();
	}
	
	public static long sizeOfDirectory(File dir) {
		FileSizeFilter fileSizeFilter = new FileSizeFilter();
		// Filtering without accepting any results in our totalSize
		// being properly calculated.
		dir.listFiles(fileSizeFilter);
		return fileSizeFilter.totalSize;
	}
	
	static class FileSizeFilter implements FileFilter {
		long totalSize = 0;
		public boolean accept(File file) {
			if (file.isFile()) {
				totalSize += file.length();
			}
			else {
				file.listFiles(this);
			}
			return false;
		}
	}
	
	/**
	 * Runs when wait is set or two minutes have passed since the last completed check.
	 * lastCacheCheckTime starts at -1, so the first call always runs. With wait, the caller blocks
	 * until the check ends.
	 */
	public void checkCache(final boolean wait) {
		long now = System.currentTimeMillis();
		if (wait || now >= lastCacheCheckTime + CACHE_CHECK_INTERVAL) {
			Thread checker = new Thread(cacheChecker);
			checker.start();
			if (wait) {
				try {
					checker.join();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	final Runnable cacheChecker = new Runnable() {
		// Reused across runs and cleared around each walk. It is ordered by lastModTimeComp, so
		// remove() yields the oldest file.
		PriorityQueue<File> agedFiles = null;
		public void run() {
			HashMap<String, String> liveFiles = new HashMap<String, String>();
			Iterator<Map.Entry<String, File>> iter = entryMap.entrySet().iterator();
			Map.Entry<String, File> entry;
			File f;
			while (iter.hasNext()) {
				entry = iter.next();
				f = entry.getValue();
				if (!f.exists()) {
					iter.remove();
				}
				else {
					liveFiles.put(f.getAbsolutePath(), entry.getKey());
				}
			}
			if (agedFiles == null) {
				agedFiles = new PriorityQueue<File>(100, lastModTimeComp);
			}
			else if (agedFiles.size() > 0) {
				agedFiles.clear();
			}
			try {
				cacheSize = visitFile(cacheRootDir, 0);
			}
			catch (OutOfMemoryError oome) {}
			Log.i(TAG, "Visited cache. Cache size: " + cacheSize + " / " + MAX_CACHE_SIZE);
			if (cacheSize <= MAX_CACHE_SIZE) {
				lastCacheCheckTime = System.currentTimeMillis();
				agedFiles.clear();
				return;
			}
			// Over the limit, the cache is cut to half of it; for example, a 6 MB cache loses its
			// oldest files until at most 2,621,440 bytes remain.
			long trimSize = MAX_CACHE_SIZE / 2;
			String key;
			while (agedFiles.size() > 0 && cacheSize > trimSize) {
				f = agedFiles.remove();
				final long size = f.length();
				if (f.delete()) {
					cacheSize -= size;
				}
				else {
					Log.w(TAG, "Unable to delete cache file: " + f.getAbsolutePath());
				}
				// Files on disk that were never recorded in entryMap have no key, so only the file
				// itself is removed.
				key = liveFiles.remove(f.getAbsolutePath());
				if (key != null) {
					entryMap.remove(key);
				}
			}
			final long after = visitFile(cacheRootDir, 0);
			Log.i(TAG, "Trimmed cache to: " + after + " / " + MAX_CACHE_SIZE);
			lastCacheCheckTime = System.currentTimeMillis();
			agedFiles.clear();
		}
		private long visitFile(File f, long totalSize) {
			if (f == null) return 0;
			try {
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					for (File child : files) {
						if (child.isFile()) {
							agedFiles.add(child);
							totalSize += child.length();
						}
						else {
							totalSize = visitFile(child, totalSize);
						}
					}
				}
				else {
					agedFiles.add(f);
					totalSize += f.length();
				}
			}
			catch (Exception e) {
				// could be no access, no permission or some other issue with file, just skip
			}
			return totalSize;
		}
	};
	
	final LastModTimeComparator lastModTimeComp = new LastModTimeComparator(); 
	/**
	 * Orders files by last modification time, oldest first.
	 */
	class LastModTimeComparator implements Comparator<File> {
		/**
		 * Uses the sign of the long difference rather than casting it to int, which could flip the
		 * sign when the gap is large.
		 */
		public int compare(File a, File b) {
			long diff = a.lastModified() - b.lastModified();
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	}
	
	/**
	 * The first run comes after 10 ms, then one every five minutes. Locking CacheManager.class
	 * makes timer runs across instances wait for each other. checkCache(true) joins the checker
	 * thread, so the lock covers the whole check and bypasses the two-minute interval.
	 */
	void initTrim() {
		trimTimer = new Timer();
		TimerTask trimTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (CacheManager.class) {
					checkCache(true);
				}
			}
		};
		trimTimer.schedule(trimTask, 10, TRIM_INTERVAL);
	}
	
	class BufferPool extends ObjectPool<byte[]> {
		public BufferPool() {
			super();
			this.expirationTime = 1000 * 60 * 3; // 3 min
		}
		@Override
		protected byte[] create() {
			return new byte[READ_BUFFER_SIZE];
		}
		@Override
		public void releaseForRecycle(byte[] object) {
		}
	}
}
