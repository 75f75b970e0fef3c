// Stand-in for ksoap2 (org.ksoap2.transport.ServiceConnection): the seven methods of early ksoap2.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {

	void connect() throws IOException;

	void disconnect() throws IOException;

	InputStream getErrorStream();

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void setRequestMethod(String requestMethod) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;
}
