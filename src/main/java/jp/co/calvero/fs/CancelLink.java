/*
 * A global registry of cancel callbacks. Each new CancelLink pushes itself onto the head of a
 * static singly linked list while holding a one-permit semaphore. cancelAll walks the list from
 * the newest link to the oldest and calls each callback. Links are never removed, so every
 * registered callback stays reachable.
 */
package jp.co.calvero.fs;

import java.util.concurrent.Semaphore;

public class CancelLink {
	public interface Interface  {
		void cancel();
	}

	private static CancelLink g_root=null;
	private static Semaphore g_sem=new Semaphore(1);

	static public void cancelAll() {
		try {
			g_sem.acquire();
			CancelLink p;
			for ( p=g_root; p!=null; p=p.getNext()) {
				p.cancel();
			}
			g_sem.release();
		} catch (InterruptedException e) {
			// An interrupt while waiting means the permit was never taken, so the whole cancel
			// pass is skipped and nothing is released.
			e.printStackTrace();
		}
	}

	private CancelLink	m_next=null;
	private Interface	m_if;

	public void cancel() {
		// A link built with a null interface does nothing when cancelled.
		if (m_if != null) m_if.cancel();
	}

	public CancelLink getNext() { return m_next; }

	public CancelLink( Interface iface) {
		m_if = iface;
		try {
			g_sem.acquire();
			m_next = g_root; g_root = this;
			g_sem.release();
		} catch (InterruptedException e) {
			// If interrupted, the link is never added to the list, so cancelAll will not reach it.
			e.printStackTrace();
		}
	}
}
