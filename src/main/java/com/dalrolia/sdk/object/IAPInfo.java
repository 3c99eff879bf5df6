/*
 * A plain holder for a purchase request's seven strings, filled by initWithData after the
 * no-argument constructor; the getters return null until initWithData has run. OnIAPDelegate is
 * the callback that reports either success with a message or failure with a code, message and
 * transaction id.
 */
package com.dalrolia.sdk.object;

/** One in-app purchase as the game asked for it. */
public class IAPInfo {
	private String orderID, orderInfo, server, amount, sku, extraInfo, character;

	public void initWithData(String orderID, String orderInfo, String server, String amount, String sku,
			String extraInfo, String character) {
		this.orderID = orderID;
		this.orderInfo = orderInfo;
		this.server = server;
		this.amount = amount;
		this.sku = sku;
		this.extraInfo = extraInfo;
		this.character = character;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getOrderInfo() {
		return orderInfo;
	}

	public String getServer() {
		return server;
	}

	public String getAmount() {
		return amount;
	}

	public String getSku() {
		return sku;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getCharacter() {
		return character;
	}

	public interface OnIAPDelegate {
		void iapSuccess(String message);

		void iapFail(int code, String message, String transactionId);
	}
}
