/*
 * Holds an SMB login's domain, server, user and password as public fields; all are null after the
 * no-argument constructor.
 */
package jp.co.calvero.io;

public class SmbPassword {
	
	public SmbPassword() {
		m_domain = null;
		m_server = null;
		m_user = null;
		m_password = null;
	}

	public SmbPassword(String domain, String server, String user, String password) {
		m_domain = domain;
		m_server = server;
		m_user = user;
		m_password = password;
	}
	
	public String m_domain;
	public String m_server;
	public String m_user;
	public String m_password;

};
