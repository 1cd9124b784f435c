/*
 * Uploads a file or a JPEG-compressed bitmap as a single multipart/form-data HTTP POST. It also
 * downloads a URL to a local file, optionally resuming from a byte offset. The overloads funnel
 * into one URL-based upload and one URL-based download. Uploads wrap the connection's output in
 * ProgressOutputStream, which reports each array write to an OnStreamListener; downloads call the
 * listener after each read. DefaultStreamListener turns the byte counts into percentages on a
 * ProgressBar, and its total size must be set before data flows, which the File-based postFile and
 * the URL-based loadFile do.
 */
package util;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileStreamUtils {

	/**
	 * 向multipart输出流写入一个表单字段
	 */
	public static void addPart(OutputStream out, String boundary, String key,
			String value) throws Exception {
		// Writes one part's header and value, then the next boundary line. The opening boundary
		// must already have been written before the first call.
		out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
				.getBytes());
		out.write(value.getBytes());
		out.write(("\r\n--" + boundary + "\r\n").getBytes());
	}
	public static String postFile(String actionUrl, File file,
			String contentName, String fileName, Bitmap bitmap , int Bitmapquality) throws Exception {
		DefaultStreamListener l = null;
	    // A null listener means no progress reporting. Declaring it as a typed variable selects
	    // the listener overload, since a bare null would also match the ProgressBar one.
	    return postFile(actionUrl, file, contentName, fileName, bitmap,Bitmapquality, l);
	}
	public static String postFile(String actionUrl, File file,
			String contentName, String fileName,Bitmap bitmap, int Bitmapquality, ProgressBar progressBar) throws Exception {
		return postFile(actionUrl, file, contentName, fileName,bitmap,Bitmapquality,
				new DefaultStreamListener(0, progressBar));

	}

	public static String postFile(String actionUrl, File file,
			String contentName, String fileName,Bitmap bitmap, int Bitmapquality,
			DefaultStreamListener l) throws Exception {
		BufferedInputStream in = null;
		// fileName falls back to the File's name only when a file is given.
		if (fileName == null && file != null) {
			fileName = file.getName();
		}
		long size = 0;
		// A bitmap takes precedence over the file, and file may then be null. The bitmap is
		// compressed here only to measure its byte count for progress, and is compressed again
		// while uploading.
		if(bitmap != null){
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 bitmap.compress(Bitmap.CompressFormat.JPEG, Bitmapquality, baos);
			 size = baos.size();
		}else{
			size = file.length();
			in = new BufferedInputStream(new FileInputStream(file));
		}
		
		if (l != null) {
			l.setTotalSize(size);
		}
		// The finally block closes the file stream opened above even when the upload throws.
		try {
			return postFile(new URL(actionUrl), contentName, fileName, in,bitmap,Bitmapquality,l);
		} finally {
			if (in != null)
				in.close();
		}
	}

	public static String postFile(URL url, String contentName, String fileName,
			BufferedInputStream in, Bitmap bitmap, int Bitmapquality,DefaultStreamListener l) throws Exception {
		HttpURLConnection con = null;
		try {
			String BOUNDARY = "---------------------------14737809831466499882746641449"; // 定义数据分隔线

			String end = "\r\n";
			String twoHyphens = "--";

			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("ENCTYPE", "multipart/form-data");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);
			// The file name is also sent as a request header whose name is contentName.
			con.setRequestProperty(contentName, fileName);
			OutputStream out = con.getOutputStream();
			ProgressOutputStream progressOutputStream = new ProgressOutputStream(
					out);
			progressOutputStream.setListener(l);
			DataOutputStream ds = new DataOutputStream(progressOutputStream);

			// The body is laid out as CRLF, "--" plus boundary, the part headers, a blank line,
			// the raw bytes, CRLF, and finally "--" plus boundary plus "--".
			ds.writeBytes(end + twoHyphens + BOUNDARY + end);
			ds.writeBytes("Content-Disposition: form-data;  name=\"file\"; filename=\""
					+ fileName + "\"" + end);
			ds.writeBytes("Content-Type: application/octet-stream" + end);
			ds.writeBytes("Content-Transfer-Encoding: binary");
			ds.writeBytes(end);
			ds.writeBytes(end);
			
			
			
			// The File-based overload opens in only when bitmap is null, so this branch reads from
			// that stream.
			if(bitmap == null )
			{
				 // 输出文件数据
		        byte[] data = new byte[1024];
		        int count = 0;
		        while ((count = in.read(data)) != -1) {
		            ds.write(data, 0, count);
		        }
			}
			else
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, Bitmapquality, ds);
			}
		

			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + BOUNDARY + twoHyphens + end);
			ds.flush();
			// Closing the request stream completes the body before getInputStream waits for the
			// reply. The reply is then read in full.
			ds.close();
			InputStream is = con.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			{
				byte[] buf = new byte[1024];
				int recvLen;
				while ((recvLen = is.read(buf)) != -1) {
					baos.write(buf, 0, recvLen);
				}
				byte[] r = baos.toByteArray();
				baos.close();

				is.close();
				// The reply bytes are decoded with the platform default charset.
				return new String(r);
			}
		} finally {
			if (con != null)
				con.disconnect();
		}

	}

	public static long loadFile(String url, File file, ProgressBar progressBar)
			throws Exception {
		return loadFile(url, file, 0, progressBar);
	}

	public static long loadFile(String url, File file, int fileLength,
			ProgressBar progressBar) throws Exception {
		return loadFile(url, file, fileLength, new DefaultStreamListener(
				fileLength, progressBar));
	}

	public static long loadFile(String url, File file, int fileLength,
			DefaultStreamListener l) throws Exception {		
		return loadFile(new URL(url), file, fileLength, l);
	}

	/**
	 * 从外网绝对地址下载文件到制定的本地文件
	 * 
	 * @param url
	 *            外网地址
	 * @param file
	 *            本地文件
	 * @param fileLength
	 *            文件大小
	 * @param l
	 *            进度回调
	 * @return 实际接受到的字节
	 */
	public static long loadFile(URL url, File file, int fileLength,
			DefaultStreamListener l) throws Exception {
		HttpURLConnection con = null;
		InputStream in = null;
		FileOutputStream out = null;
		long r = 0;
		int readsize = 0;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent", "PacificHttpClient");

			// A positive fileLength requests the bytes from that offset to the end through a Range
			// header. With 0, the whole file is downloaded.
			if (fileLength > 0) {
				con.setRequestProperty("RANGE", "bytes=" + fileLength + "-");
			}

			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			// getContentLength returns -1 when no length is sent. On a partial reply it is the
			// remaining byte count, not the full file size.
			int filesize_g = con.getContentLength();
			int httpCode = con.getResponseCode();
			// Only a 404 throws here; other error codes surface from getInputStream as an
			// IOException.
			if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}

			in = con.getInputStream();
			// 服务器按RANGE只发来文件尾部时续写到已有的文件后面
			boolean resume = httpCode == HttpURLConnection.HTTP_PARTIAL;

			// On a full reply, an existing file is deleted and the stream below recreates it. On a
			// 206 reply, createNewFile makes the file only if it is absent, and the stream opens
			// in append mode so the tail lands after the bytes already saved.
			if (file.exists() && !resume) {
				file.delete();
			} else {
				file.createNewFile();
			}

			out = new FileOutputStream(file, resume);

			byte[] buffer = new byte[4096];

			if (l != null) {
				l.setTotalSize(filesize_g);
				// Each read returns at most 4096 bytes. For example, a 10000-byte body read as
				// 4096, 4096 and 1808 leaves r at 10000, the bytes received in this call rather
				// than the file's total size.
				while ((readsize = in.read(buffer)) > 0) {
					r += readsize;
					out.write(buffer, 0, readsize);
					l.onProccess(readsize);
				}
			} else {
				while ((readsize = in.read(buffer)) > 0) {
					r += readsize;
					out.write(buffer, 0, readsize);
				}
			}

		} finally {
			if (con != null)
				con.disconnect();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

		return r;
	}

	public static interface OnStreamListener {
		public void onProccess(int size);
	}

	/**
	 * Forwards every write to the wrapped stream. Only the array form reports to the listener.
	 */
	public static class ProgressOutputStream extends OutputStream {
		OutputStream outputStream;
		private OnStreamListener listener;

		public ProgressOutputStream(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		public void setListener(OnStreamListener listener) {
			this.listener = listener;
		}

		@Override
		public void write(int oneByte) throws IOException {
			outputStream.write(oneByte);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			outputStream.write(buffer, offset, count);
			if (listener != null) {
				listener.onProccess(count);
			}
		}

	}

	public static class DefaultStreamListener implements OnStreamListener {
		private long totalSize;
		private ProgressBar mDefaultProgressBar;
		private int areadyProcessSize;
		private int areadyProcessCount;

		public DefaultStreamListener(long totalSize, ProgressBar progressBar) {
			this.totalSize = totalSize;
			this.mDefaultProgressBar = progressBar;
		}

		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

		public void setProgressBar(ProgressBar progressBar) {
			this.mDefaultProgressBar = progressBar;
		}

		@Override
		public void onProccess(int size) {
			areadyProcessSize += size;
			// With totalSize 1000 and 250 bytes processed, percent is 25. Multiplying as a long
			// keeps large byte counts from overflowing an int before the division.
			final int percent = (int) (areadyProcessSize * 100L / totalSize);
			// The bar is set when percent exceeds the counter by more than 2, and the counter then
			// rises by only 2. So after a jump from 0 to 25, the bar is set on each call until the
			// counter reaches 24, then about every 2 percent. A zero-size first call sets 0.
			if (areadyProcessSize == 0 || percent - 2 > areadyProcessCount) {
				areadyProcessCount += 2;
				mDefaultProgressBar.setProgress(percent);
			}
		}
	}
}
