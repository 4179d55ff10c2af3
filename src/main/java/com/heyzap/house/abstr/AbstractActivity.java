package com.heyzap.house.abstr;

/**
 * Holds the callbacks an ad view gives the activity that shows it.
 */
public abstract class AbstractActivity {

  public interface AdActionListener {
    /** The ad was tapped. */
    void click();
    void clickUrl(String url, String packageName);
    /** Playback position, reported while the video plays. */
    void progress(int milliseconds, float fractionOfWhole);
    void completed();
    void resume();
    void error();
    void show();
    /** The user closed the ad before it completed. */
    void hide();
    void restart();
    void skip(Integer time);
  }
}
