/*
 * Declares OpenIDListener, whose one method receives the redirect link as a string.
 */
package com.dalrolia.sdk;

/** Nothing shows a web view: this holds the callback of a web login only. */
public class DialogWebview {

	public interface OpenIDListener {
		void loginGGFinished(String link_redirect);
	}
}
