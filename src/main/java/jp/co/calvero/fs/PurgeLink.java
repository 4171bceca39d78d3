/*
 * Keeps a global newest-first list of purge callbacks; constructors push onto the shared head and
 * purgeAll walks it, both under one semaphore permit.
 */
package jp.co.calvero.fs;

import java.util.concurrent.Semaphore;

public class PurgeLink {
	public interface Interface {
		public void purge();
	}

	private static PurgeLink g_root;
	private static Semaphore g_sem = new Semaphore(1);

	public static void purgeAll() {
		try {
			g_sem.acquire();

			PurgeLink p = g_root;
			while(p != null) {
				p.purge();
				p = p.getNext();
			}

			g_sem.release();
		} catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	private PurgeLink m_next;
	private Interface m_if;

	public void purge(){
		if(m_if != null){
			m_if.purge();
			// Dropping the callback makes each link fire at most once, so repeated purgeAll calls
			// skip it.
			m_if = null;
		}
	}
	public PurgeLink getNext(){
		return m_next;
	}
	public PurgeLink(Interface i) {
		m_next = null;
		m_if = i;


		try {
			g_sem.acquire();

			m_next = g_root;
			g_root = this;

			g_sem.release();
		} catch(InterruptedException e){
			e.printStackTrace();
		}
	}
}
