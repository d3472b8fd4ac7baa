/*
 * Tests internet reachability by running a probe on a pooled thread and waiting at most
 * CONNECTIVITY_TEST_TIMEOUT milliseconds for its answer. The probe first opens a TCP socket to a
 * host and port and, only if that fails, sends an HTTP HEAD request; success at either step counts
 * as connected. System properties can override the probe host, port and URL.
 */
package es.talvera.android.oneclick.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public abstract class ConnectivityUtils {

	private static ExecutorService threadExecutor;
    
    /**
     * One lazily created executor serves every check. Each probe gets a thread of its own, so one
     * that outlives its caller's wait does not delay the next one.
     */
    private static ExecutorService getExecutor() {
        if (threadExecutor == null) {
            threadExecutor = Executors.newCachedThreadPool();
        }
        return threadExecutor;
    }
	
	/**
	 * Blocks the calling thread for up to the timeout. Any failure, including the wait timing out,
	 * being interrupted or the probe throwing, leaves the result false. The socket and HTTP steps
	 * each have their own timeout of the same length, so a probe that reaches the fallback can
	 * still be running after the caller gives up.
	 */
	public static Boolean isThereConnectivity() {
		
		boolean result = false;
		
		try {
			result = getExecutor()
					.submit(new ConnectivityCallable())
					.get(Constants.CONNECTIVITY_TEST_TIMEOUT.intValue(), TimeUnit.MILLISECONDS);
		} catch (Exception ignored) {
			
		}
		
        return result;
	}
	
	private static final class ConnectivityCallable implements Callable<Boolean> {

		@Override
		public Boolean call() {
			
			boolean result = false;
            Socket sock = null;
            
            // First try a TCP connection to a public DNS server
            try {
	            sock = new Socket();
	            sock.connect(new InetSocketAddress(System.getProperty("oneclick.probe.host", "8.8.8.8"), Integer.getInteger("oneclick.probe.port", Constants.CONNECTIVITY_HOST_SOCKET)), Constants.CONNECTIVITY_TEST_TIMEOUT.intValue());
	            result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
            	// Closes the socket whether or not connect succeeded; closeQuietly ignores null
            	// and swallows close errors.
            	IOUtils.closeQuietly(sock);
            }
            
            // Fall back to an HTTP HEAD request
            if (!result) {
	            try {
	                URL url = new URL(System.getProperty("oneclick.probe.url", "http://www.google.es"));
	                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	                urlc.setConnectTimeout(Constants.CONNECTIVITY_TEST_TIMEOUT);
	                urlc.setReadTimeout(Constants.CONNECTIVITY_TEST_TIMEOUT);
	                urlc.setRequestMethod("HEAD");
	                urlc.setRequestProperty("Accept-Encoding", "");
	                urlc.connect();
	                // Any response code, even an error status, counts as reachable; only an
	                // exception marks the fallback as failed.
	                urlc.getResponseCode();
	                result = true;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
            }
            
            return result;
		}
	}
}
