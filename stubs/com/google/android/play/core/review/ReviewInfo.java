// Stand-in for play-core 1.x's ReviewInfo (not served here): the token of one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
}
