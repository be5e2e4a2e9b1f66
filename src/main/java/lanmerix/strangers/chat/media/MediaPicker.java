/*
 * Holds the Source enum naming where media can be picked from.
 */
package lanmerix.strangers.chat.media;

public class MediaPicker {

    public enum Source {
        GALLERY, DOCUMENTS , CAMERA
    }
}
