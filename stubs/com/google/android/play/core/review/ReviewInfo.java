// Stand-in for Play's ReviewInfo, which is not served here: the token of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
