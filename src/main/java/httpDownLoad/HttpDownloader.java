package httpDownLoad;

import android.content.Context;

import com.zenvenor.lifelineProj.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file over one connection, telling the percentage done.
 */
public class HttpDownloader {

	public interface HttpDownloadProgressListener {
		void onDownloadSize(int size);
	}

	private final String mUrl;
	private final String mFilePath;

	public HttpDownloader(Context context, String url, String filePath, int threads) {
		mUrl = url;
		mFilePath = filePath;
	}

	/**
	 * @return the length the server gives for the file, -1 when unknown
	 */
	public int getFileSize() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
			con.setRequestMethod("HEAD");
			int size = con.getContentLength();
			con.disconnect();
			return size;
		} catch (IOException e) {
			log.print(e);
			return -1;
		}
	}

	/**
	 * @return the bytes written, above 0 on success; 0 or below on an HTTP or I/O error, or when
	 *         the file is larger than the free space where it goes
	 */
	public int download(HttpDownloadProgressListener listener) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(mUrl).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log.error("下载失败 HTTP " + con.getResponseCode() + ": " + mUrl);
				return -1;
			}
			int length = con.getContentLength();
			File file = new File(mFilePath);
			// An unknown length of -1 never exceeds the free space, so a download of unknown size
			// always goes ahead.
			if (length > file.getAbsoluteFile().getParentFile().getUsableSpace()) {
				return 0;
			}
			int done = 0, percent = -1;
			InputStream in = con.getInputStream();
			// Opened with append false, so an earlier file at this path is overwritten from the
			// start.
			OutputStream out = new FileOutputStream(file, false);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// The multiplication is done in long because done * 100 passes the int limit
					// past about 21 MB. For example, 2,048 of 4,096 bytes gives 50. With an
					// unknown length this stays 0 until the end.
					int now = length > 0 ? (int) (done * 100L / length) : 0;
					// Only a change is passed on, so the listener hears each percentage at most
					// once.
					if (now != percent) {
						percent = now;
						listener.onDownloadSize(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The listener always ends on 100, even when the length was unknown.
			if (percent != 100) {
				listener.onDownloadSize(100);
			}
			return done;
		} catch (IOException e) {
			log.print(e);
			return -1;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
