// Stand-in for Play's ReviewInfo, which is not served here: the token of one review flow.
package review;

public class ReviewInfo {
}
