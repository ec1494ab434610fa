package jp.bririnor.piyopainter;

/**
 * Build configuration
 * 
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
