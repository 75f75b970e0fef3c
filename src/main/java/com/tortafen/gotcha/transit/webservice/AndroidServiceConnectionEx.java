/*
 * Adapts ksoap2's ServiceConnection to Apache HttpClient, so each request goes out as a POST
 * through one static client shared by all instances. The caller gets a fresh in-memory buffer from
 * openOutputStream, writes the request into it and adds headers through setRequestProperty.
 * openInputStream then posts the buffered bytes and returns the whole response body as an
 * in-memory stream. openOutputStream must be called before openInputStream, because the buffer is
 * only created there.
 */
package com.tortafen.gotcha.transit.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.ksoap2.transport.ServiceConnection;

public class AndroidServiceConnectionEx implements ServiceConnection {

  private static final int SO_TIME_OUT_IN_MILLIS = 30000;
  private static final int MAX_TOTAL_CONNECTIONS = 20;
  private static final int MAX_CONNECTIONS_PER_HOST = 5;
  private static final int TIME_OUT_IN_MILLIS = 30000;

  /**
   * Built once when the class loads: a thread-safe pooled connection manager allows 20 connections
   * in total and 5 per route, with 30-second connect and read timeouts, and only plain http on
   * port 80 is registered.
   */
  private static DefaultHttpClient client;
  static{
    BasicHttpParams params = new BasicHttpParams();
    ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
    ConnManagerParams.setMaxConnectionsPerRoute(params,new ConnPerRouteBean(MAX_CONNECTIONS_PER_HOST));
    HttpConnectionParams.setConnectionTimeout(params, TIME_OUT_IN_MILLIS);
    HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT_IN_MILLIS);

    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));

    ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(params,registry);
    client = new DefaultHttpClient(connMgr, params);
  }
 
  private HttpPost postMethod;
  private ByteArrayOutputStream bufferStream;

  /**
   * Each instance holds one HttpPost, so headers added through setRequestProperty accumulate on it
   * for the instance's lifetime.
   */
  public AndroidServiceConnectionEx(String url) throws IllegalArgumentException{
    postMethod = new HttpPost(url);
  }
 
  public void connect() throws IOException {
    // Already done in HttpClient magically
  }
 
  public void disconnect() throws IOException {
    // Already done in HttpClient magically
  }
 
  public InputStream  getErrorStream() {
    return null;
  }
 
  public InputStream openInputStream() throws IOException {
    ByteArrayEntity bae = new ByteArrayEntity(bufferStream.toByteArray());
    postMethod.setEntity(bae);
    // The status code is not checked; the body of any response is read fully and handed back.
    HttpResponse respose = client.execute(postMethod);
    return new ByteArrayInputStream(EntityUtils.toByteArray(respose.getEntity()));
  }
 
  public OutputStream openOutputStream() throws IOException {
    bufferStream = new ByteArrayOutputStream();
    return bufferStream;
  }
 
  /**
   * Any method other than POST, in any letter case, is refused with IOException; a null argument
   * fails on toUpperCase.
   */
  public void setRequestMethod(String requestMethod) throws IOException {
    // Only POST support
    if(!requestMethod.toUpperCase().equals("POST"))
      throw new IOException("Only POST method is supported");
  }

  public void setRequestProperty(String key, String value)
      throws IOException {
    postMethod.addHeader(key,value);
  }
 
}
