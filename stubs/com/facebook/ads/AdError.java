// Stand-in for the Facebook Audience Network SDK: no ad is loaded and nothing is sent.
package com.facebook.ads;

/**
 * No members here; the SDK's AdError carries an error code and message.
 */
public class AdError {
}
