package hd.video.player.model;

public class ImageList {
}
