package com.torberel.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A simple MP3 player.
 * Features: 
 * 1. Plays the songs of its playlist in order.
 * 2. Can report the current mp3 playing.
 * 3. Ability to loop the playlist.
 * Limitations:
 * 1. Stops when none of the files in the playlist could be played.
 */
public class Mp3Player extends Thread
{
	/**
	 * A Thread can be started only once, so once it is alive play() toggles pause instead.
	 */
	private ArrayList Mp3Playlist = new ArrayList();  
	private volatile boolean Playing=false;
	private volatile SourceDataLine line;
	private volatile AudioInputStream din;
	private volatile int CurrentSong;
	private volatile boolean LoopSongs=false;
	private volatile boolean IntialRun=true;
	private volatile boolean DontRestart=true;
	private volatile boolean DontTerminate=true;
	private volatile int Volume=100;
	private volatile boolean Muted=false;
	private volatile boolean Paused=false;
	
	public void play()
	{
		//check if music already playing
        if(!isAlive())
		{
			Playing=true;
			start();
		}
        else
        {
        	this.pause();
        }
	}
	
	/**
	 * Mutes or unmutes player if currently unmuted or muted.
	 * @return boolean indicating current mute status.
	 */
	public boolean mute()
    {
        if(Muted)
        {
        	Muted=false;
        	this.setVolume(Volume);
        }
        else
        {
        	Muted=true;
        	this.setVolume(Volume);
        }
        
        return Muted;
    }
	
	/**
	 * @return boolean value indicating if player is muted or not.
	 */
	public boolean isPlayerMuted()
    {
        return Muted;
    }
	
	/**
	 * @return boolean indicating if player is still playing music. 
	 */
	public boolean isPlaying()
	{
		return Playing;
	}
	
	/**
     * Pauses the player if it is playing, or resumes it
     * if it is paused.
     */
	public void pause()
	{
		if(line!=null)
		{
			if(!Paused)
			{
				Playing=false;
				line.stop();
				
				Paused=true;
			}
			else
			{
				Playing=true;
				this.setVolume(Volume);
				line.start();
				
				Paused=false;
			}
		}
	}
	
	/**
     * Get player volume level
     * @return int indicating volume level
     */
	public int getVolume()
    {			
        return Volume;
    }
	
	/**
	 * Sets player volume.
	 * @param level int, between 0 and 100, where 0 is the lowest volume and 100 is maximum volume.
	 */
	public void setVolume(int level)
	 {	 			
        if(Playing && line!=null)
         {
             FloatControl VolumeControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
             
             Volume=level;
             
             if(level<0)
             {
            	 level=0;
             }
             else if(level>100)
             {
            	 level=100;
             }
             
             //Map the volume level from 0 to 100 onto the
             //FloatControl.Type.MASTER_GAIN settings.
             //The low point (0) will be -50.0dB and the
             //high point (100) will be 0.0dB.
             level=(level/2);
             level=(50-level);
             
             float CurrentVol=(level*-1);
             
             if(Muted)
             {
            	 VolumeControl.setValue(-50.0f); 
             }
             else
             {
            	 VolumeControl.setValue(CurrentVol);
             }
         }
        else
        {
        	Volume=level;
        }
   }
	
	/**
	 * Stops playing music. Also will stop player from
	 * playing additional songs.
	 */
	public void stopPlay()
	{	
		try
		{
			// A stopped line with queued data blocks in drain, so the line is resumed first. This
			// lets rawplay finish its drain.
			if(Paused)
			{
				this.pause();
			}
			
			this.terminatePlayer();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Adds an MP3 file to the playlist.
	 */
	public void addMp3File(File mp3_file)
	{		
		Mp3Playlist.add(mp3_file.getAbsolutePath());
	}
	
	/**
	 * Deletes an MP3 file from the playlist. 
	 */
	public void deleteMp3File(File mp3_file)
	{
		// Removes the first entry with the same absolute path.
		Mp3Playlist.remove(mp3_file.getAbsolutePath());
	}
	
	/**
	 * Closes player and stops any more songs from playing.
	 *
	 */
	private void terminatePlayer()
	{
		// These flags are read by the playback thread. It stops after the current 4096-byte write,
		// or within a 100 ms wait. CurrentSong is set past the end so the song loop in run ends.
		LoopSongs=false;
		DontTerminate=false;
		Playing=false;
		//Set Current song to be over the last index value
		CurrentSong=Mp3Playlist.size();
	}
	
	/**
	 * Sets whether the playlist loops continuously.
	 * @param Loop boolean indicating whether to loop
	 */
	public void setLoop(boolean Loop)
	{
		LoopSongs=Loop;
	}
	
	/**
	 * Gets the name of the current song playing. The name inlcudes the Path for it too.
	 * @return String with the name of the current song playing. 
	 */
	public String GetCurrentSongName()
	{
		// CurrentSong is a valid index only while a song is playing.
		return (String)Mp3Playlist.get(CurrentSong);
	}
	
	private void rawplay(AudioFormat targetFormat, AudioInputStream din) throws IOException, LineUnavailableException
    {
      byte[] data = new byte[4096];
      try
      {
      line = getLine(targetFormat);
      this.setVolume(Volume);
          
      if (line != null)
      {
    	//Starts the music :P
    	line.start();
    	
        int nBytesRead = 0, nBytesWritten = 0;

        //Starts the music :P
        line.start();
            
        // The outer loop keeps the line open while paused. The inner loop copies 4096-byte blocks
        // while Playing. line.write blocks until the data is queued, which paces the copy to
        // playback.
        while (nBytesRead != -1 && DontRestart && DontTerminate)
        {   
        	while(Playing && nBytesRead != -1 && DontTerminate)
        	{
	        	nBytesRead = din.read(data, 0, data.length);
	        	
	        	if (nBytesRead != -1) 
	        		nBytesWritten = line.write(data, 0, nBytesRead);

        	}
        	
        	// Waits 100 ms between checks while paused, so the loop does not spin.
        	synchronized (this)
            {
              //wait 100ms before checking again.
            	try
            	{
            		this.wait(100);
            	}
            	catch(InterruptedException e)
            	{
            	}
            }
        }
            
        line.drain();
        line.stop();
        line.close();
        din.close();
      }
      }
      finally
      {
        if (line != null)
        {
          line.close();
        }
        din.close();
      }
    } 
	
	private SourceDataLine getLine(AudioFormat audioFormat)	throws LineUnavailableException
	{
		SourceDataLine res = null;
	    DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
	    res = (SourceDataLine) AudioSystem.getLine(info);
	    res.open(audioFormat);
	    return res;
	}
	
	
	public void run()
	{
		// With an empty playlist the thread ends at once.
		if(Mp3Playlist.size()>0)		
		{	
			
			while((LoopSongs || IntialRun) && DontTerminate)
			{
				IntialRun=false;
				CurrentSong=0;
				// Failures are counted per pass through the playlist.
				int numExceptions = 0;
				
				
				while (CurrentSong<Mp3Playlist.size() && DontTerminate)
				{
					AudioInputStream in = null;
					try
					{
						File file = new File((String)Mp3Playlist.get(CurrentSong));
					    in = AudioSystem.getAudioInputStream(file);
					    AudioFormat baseFormat = in.getFormat();
					    // Decodes to signed 16-bit little-endian PCM at the source rate and
					    // channel count. The frame size is channels * 2 bytes, for example 4 bytes
					    // for stereo. MP3 input needs an installed decoding provider; without one,
					    // UnsupportedAudioFileException is counted below.
					    AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					    											baseFormat.getSampleRate(),
					    											16,
					    											baseFormat.getChannels(),
					    											baseFormat.getChannels() * 2,
					    											baseFormat.getSampleRate(), 
					    											false);
					    
					    
					    din = AudioSystem.getAudioInputStream(decodedFormat, in);
					      
				        // Play now.
					    rawplay(decodedFormat, din);
					      
					    if(!DontRestart)
						{
							DontRestart=true;
							CurrentSong=Mp3Playlist.size();
							IntialRun=true;
						}
					      
				        in.close();
					}
					catch (LineUnavailableException e)
					{
						e.printStackTrace();
						numExceptions++;
					}
					catch (UnsupportedAudioFileException e)
					{
						e.printStackTrace();
						numExceptions++;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						numExceptions++;
					}
					finally
					{
					    // The index always advances, so a file that fails is skipped.
					    CurrentSong++;
					    if(in!=null)
					    {
					    	try
					    	{
					    		in.close();
					    	}
					    	catch(IOException e)
					    	{
					    		e.printStackTrace();
					    	}
					    }
					}
				}
				
				//We encountered Exceptions on all the files, so we can't play at all!
				if(numExceptions == Mp3Playlist.size()){
				    DontTerminate=false;
				}
			}
		}
	}
}
