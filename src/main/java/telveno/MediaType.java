/*
 * Chooses the shared storage folder MediaSaver copies a file into.
 */
package telveno;

/** What a gallery_saver call saves: an image goes to Pictures, a video to Movies. */
public enum MediaType {
    image,
    video
}
