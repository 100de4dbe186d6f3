/*
 * Sends HTTP requests through MIDP's Connector and returns the response body as a String when the
 * status is 200. GET is used when there is no body, and POST when there is one, optionally
 * deflate-compressed. All three entry points go through handleGetAndPost. Any failure there raises
 * a failure count shared by every caller. Only the three-argument doPost refuses to send once that
 * count reaches MAX_ERROR_COUNT, while the two-argument doPost and doGet reset it to zero whenever
 * they fail. A connection set through setHttpConnectionMock replaces Connector.open.
 */
package com.nokia.nac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class HttpSender {
    private static String CONTENT_LENGTH = "Content-Length";
    private static String CONTENT_TYPE = "Content-Type";
    private static String CONTENT_ENCODING = "Content-Encoding";
    private static String USER_AGENT = "User-Agent";
    /**
     * Cap checked only by the three-argument doPost: with 2, a third call after two failures
     * throws at once.
     */
    private static int MAX_ERROR_COUNT = 2;
    /**
     * Static, so failures from every entry point accumulate here until resetErrorCount sets it
     * back to zero.
     */
    private static int s_error_count = 0;
    // use mock HttpConnection instead of Connector.open() on unit tests
    private static HttpConnection connectionMock = null;
    
    /**
     * The caller picks compression. A success does not reset the count, so two failures spread
     * over any number of calls block all later calls here until resetErrorCount runs.
     */
    static String doPost(String url, byte[] data, boolean compressed) throws HttpSenderException {
        
        Logger.debug("error_count: " + s_error_count);
        
        if (s_error_count >= MAX_ERROR_COUNT) {
            Logger.log("HTTP: Connection failures " + s_error_count + ".");
            Logger.log("HTTP: Data sending disabled for this session.");
            throw new HttpSenderException("Reached max amount of connection failures");
        }
        
        return handleGetAndPost(url, data, compressed);
        
    }
    
    /**
     * Always compresses the body. A failure still increments the count inside handleGetAndPost,
     * but the catch here resets it to zero before rethrowing.
     */
    static String doPost(String url, byte[] data) throws HttpSenderException {
        
        try {
            Logger.log("HTTP: Posting data to '" + url + "'");
            return handleGetAndPost(url, data, true);
        } catch (HttpSenderException e) {            
            resetErrorCount();            
            throw e;
        }
        
    }
    
    static String doGet(String url) throws HttpSenderException {
        
        try {
            Logger.log("HTTP: Request '" + url + "'");
            // The deflate flag only matters when there is a body, so nothing is compressed on this
            // GET.
            return handleGetAndPost(url, null, true);
        } catch (HttpSenderException e) {            
            resetErrorCount();            
            throw e;
        }
        
    }
    
    /**
     * Sends a GET request, or a POST request when data is given.
     */
    private static String handleGetAndPost(String url, byte[] data, boolean deflate) throws HttpSenderException {
        
        Logger.log("HTTP: Compressed: " + deflate);
        
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // Returns the mock if one is set. Otherwise it tries Connector.open up to twice, and
            // an IOException from the second try goes to the catch below.
            httpConnection = getConnection(url);
            
            Logger.debug("Got Connection: " + (httpConnection != null));
            
            // Get HTTP Get -request as default
            httpConnection.setRequestMethod("GET");
            
            httpConnection.setRequestProperty(CONTENT_TYPE, "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty(USER_AGENT, "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            
            if (data != null) {
                
                if (deflate) {
                    Logger.debug("Deflating data..");
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DeflaterOutputStream dos = new DeflaterOutputStream(bos);
                    dos.write(data);
                    dos.flush();
                    // Closing finishes the deflate stream and writes its last compressed bytes, so
                    // reading bos before this point would give incomplete data.
                    dos.close();                    
                    data = bos.toByteArray();
                    
                    Logger.debug("Data deflated.");
                }
                
                // If user has passed data make it POST
                httpConnection.setRequestMethod("POST");                
                // Uses the length of the bytes actually written, which is the compressed size when
                // deflating.
                httpConnection.setRequestProperty(CONTENT_LENGTH, "" + data.length);
                
                if (deflate) {
                    httpConnection.setRequestProperty(CONTENT_ENCODING, "Deflate");
                }
                
                outputStream = httpConnection.openOutputStream();
                Logger.debug("Got outputStream: " + (outputStream != null));
                Logger.debug("Writing data...");
                outputStream.write(data);
                outputStream.flush();
                Logger.debug("Data sent");
            }
            
            String message = httpConnection.getResponseMessage();
            int responseCode = httpConnection.getResponseCode();
            Logger.log("HTTP: Response: " + responseCode + " " + message);
            
            if (responseCode == HttpConnection.HTTP_OK) {
                inputStream = httpConnection.openInputStream();
                byte[] buf = new byte[1024];
                int size = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read returns -1 at end of stream. The loop also stops on a zero-byte read.
                while ((size = inputStream.read(buf)) > 0) {
                    baos.write(buf, 0, size);
                }
                // Bytes are decoded with the platform default charset.
                String responseData = new String(baos.toByteArray());
                
                Logger.debug("Response data: " + responseData);
                try {
                    if (baos != null) {
                        baos.close();
                        baos = null;
                    }
                } catch (Exception e) {
                    Logger.log("Cannot close byte array output stream", e);
                }
                
                Logger.log("HTTP: Data sent to server.");
                return responseData;
            } else {
                // read the error stream for tracing
                try {
                    // The error body is read only for the debug log. An IOException while reading
                    // it is ignored, and the throw below still happens.
                    inputStream = httpConnection.openInputStream();
                    byte[] buf = new byte[1024];
                    int size = 0;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((size = inputStream.read(buf)) > 0) {
                        baos.write(buf, 0, size);
                    }
                    String responseData = new String(baos.toByteArray());
                    Logger.debug("Response exception data: " + responseData);
                } catch (IOException ioe) {
                    // do nothing
                }
                // This throw is caught by the catch below, which counts it as a failure and wraps
                // it. Callers then see a message that starts "Could not send data: Could not send
                // data. Response:".
                throw new HttpSenderException("Could not send data. Response: " + responseCode + " " + message);
            }
            
        } catch (Exception e) {
            // Each failure in the try raises the shared count by exactly one, whether the open,
            // the write, the read or the status check failed.
            s_error_count++;
            Logger.log(e.getMessage() + ", error count: " + s_error_count, e);
            throw new HttpSenderException("Could not send data: " + e.getMessage(), e);
        } finally {
            // Each close has its own try, so a failing close does not skip the later ones. Streams
            // are closed before the connection.
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
                Logger.log("Cannot close output stream", e);
            }
            
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
                Logger.log("Cannot close input stream", e);
            }
            
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                    httpConnection = null;
                }
            } catch (Exception e) {
                Logger.log("Cannot close connection", e);
            }
        }
    }
    
    /*
     * Open connection and retry once.
     */
    private static HttpConnection getConnection(String url)  throws IOException {
        // use mock implementation if set for tests
        if (connectionMock != null) {
            // The mock is returned as is, with no retry, and handleGetAndPost closes it after each
            // request.
            return connectionMock;
        }
        
        try {
            return (HttpConnection) Connector.open(url);
        } catch (IOException ioe) {
            Logger.log("Failed to open HttpConnection, retrying once.\n" + ioe.toString());
            
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            
            // Single retry after a 200 ms pause. A second IOException reaches the caller and
            // counts as one failure.
            return (HttpConnection) Connector.open(url);
        }
    }
    
    static void setHttpConnectionMock(HttpConnection conn) {
        connectionMock = conn;
    }
    
    /**
     * Reset error count -value.
     */
    static void resetErrorCount() {
        s_error_count = 0;
    }
}
