package com.tortafen.ad.exception;

/**
 * Thrown when the ad key (IAd.HASH_KEY) is null or empty.
 */
public class AdKeyIsNullExeception extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
