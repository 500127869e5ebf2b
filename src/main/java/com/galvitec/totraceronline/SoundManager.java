/*
 * Plays short sounds through a SoundPool that mixes up to four streams at once, under indices
 * chosen by the caller. init must run before add, which maps an index to the sample id the pool
 * loads. play records the stream id it gets for each index in a second map, and stop, setRate and
 * setSound use that map to reach the latest stream. After release the pool is null, and play,
 * stop, setRate and setSound then do nothing.
 */
package com.galvitec.totraceronline;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

  private SoundPool mSoundPool = null;
  /**
   * Maps each caller index to the sample id returned by load.
   */
  private HashMap<Integer, Integer> mSoundPoolMap;
  /**
   * Maps each index to its latest stream id; stop sets the entry to null.
   */
  private HashMap<Integer, Integer> mStreamsMap;
  private AudioManager  mAudioManager;
  private Context mContext;
  private Main mainClass;
	
  public void init(Context theContext) {
    mContext = theContext;
    mainClass = (Main) theContext;
    // create pool with 4 simultaneous sounds
    mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    mSoundPoolMap = new HashMap<Integer, Integer>();
    mStreamsMap = new HashMap<Integer, Integer>();
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
  }

  public void add(int Index,int SoundID) {
    mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
  }

	// use when leaving your app 
  public void release() {
    if(mSoundPool != null){
      mSoundPool.release();
      mSoundPool = null;
    }
  }

  // play a sound at the given volume
  public void play(int Index,float volume, int loop) {
    if(mSoundPool != null) {
      int sid;
      if(loop == 0) {
        // A loop of 0 plays once; any other value loops until stopped, at normal rate and priority
        // 1.
        sid = mSoundPool.play(mSoundPoolMap.get(Index), volume, volume, 1, 0, 1f);
      } else {
        // a loop already running for this index is stopped first, or its stream id would be lost
        stop(Index);
        sid = mSoundPool.play(mSoundPoolMap.get(Index), volume, volume, 1, -1, 1f);
      }
      // One-shot plays also overwrite the stored stream id, so a later stop or setRate acts on the
      // newest stream.
      mStreamsMap.put(Index, sid);
    }
  }
  
  // stop a sound
  public void stop(int Index) {
    if(mSoundPool != null) {
      if(mStreamsMap.get(Index) != null) {
        int sid = mStreamsMap.get(Index);
        mSoundPool.stop(sid);
        // Null is stored instead of removing the key; the null checks treat both the same way.
        mStreamsMap.put(Index, null);
      }
    }
  }
  
  // adjust playback rate speed
  public void setRate(int Index, float rate) {
    if(mSoundPool != null) {
      if(mStreamsMap.get(Index) != null) {
        int sid = mStreamsMap.get(Index);
        mSoundPool.setRate(sid, rate);
      }
    }
  }
  
  public void setSound(int Index, float volume, float rate) {
    if(mSoundPool != null) {
      if(mStreamsMap.get(Index) != null) {
        int sid = mStreamsMap.get(Index);
        mSoundPool.setRate(sid, rate);
        mSoundPool.setVolume(sid, volume, volume);
      }
    }
  }
}
