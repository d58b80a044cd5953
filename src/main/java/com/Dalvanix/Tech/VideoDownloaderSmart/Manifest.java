/*
 * Holds the app's custom permission name as a constant for code to reference.
 */
package com.Dalvanix.Tech.VideoDownloaderSmart;

public final class Manifest
{
 
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.Dalvanix.Tech.VideoDownloaderSmart.permission.C2D_MESSAGE";
	}
}
