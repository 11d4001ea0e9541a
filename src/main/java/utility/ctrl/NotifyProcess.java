/*
 * Turns text notifications into event codes and keeps the latest temperature, thermal, audio,
 * motion, smoke, door and light states. Process tests the text for marker substrings in a fixed
 * order. It updates the state field that matches and returns that same code, so a caller can act
 * on the return value and also read the stored state later through the Get methods. The two Record
 * helpers pull temperature numbers out of the text, and Process picks one by the form of the
 * message. Reset puts every field back to its starting value.
 */
package utility.ctrl;

public class NotifyProcess 
{
	/**
	 * All codes share one number space from 0 to 18, so the single int that Process returns tells
	 * both the kind of event and its state; UNKNOWN_NOTIFY means no marker matched.
	 */
	public final static int UNKNOWN_NOTIFY 		= 0;
	
	public final static int TEMPERATURE_CELSIUS 	= 1;
	public final static int TEMPERATURE_FAHRENHEIT 	= 2;
	/**
	 * Sentinel for "no temperature recorded"; it lies outside the range of the event codes, so it
	 * cannot be mistaken for one.
	 */
	public final static int DEFAULT_TEMPERATURE 	= -1000;
	
	public final static int THERMAL_DISABLE 		= 3;
	public final static int THERMAL_NORMAL 		= 4;
	public final static int THERMAL_HOT 			= 5;
	public final static int THERMAL_COLD 			= 6;
	
	public final static int AUDIO_DETECTED_ON		= 7;
	public final static int AUDIO_DETECTED_OFF 		= 8;
	
	public final static int MOTION_DETECTED_ON		= 9;
	public final static int MOTION_DETECTED_OFF		= 10;
	
	public final static int SMOKE_DETECTED_ON		= 11;
	public final static int SMOKE_DETECTED_OFF		= 12;
	
	public final static int DOOR_DETECTED_ON		= 13;
	public final static int DOOR_DETECTED_OFF		= 14;
	
	public final static int LIGHT_DISABLE			= 15;
	public final static int LIGHT_NORMAL			= 16;
	public final static int LIGHT_BRIGHT			= 17;
	public final static int LIGHT_DARK				= 18;
	
    private int temperatureC 	= DEFAULT_TEMPERATURE;
    private int temperatureF	= DEFAULT_TEMPERATURE;
    private int thermal 		= THERMAL_DISABLE;
    private int audioDetected	= AUDIO_DETECTED_OFF;
    private int motionDetected	= MOTION_DETECTED_OFF;
    private int smokeDetected	= SMOKE_DETECTED_OFF;
    private int doorDetected	= DOOR_DETECTED_OFF;
    private int light			= LIGHT_DISABLE;
    
    /**
     * Checks run top to bottom and the first match wins, so order settles overlaps: a message
     * holding both "tpC" and "td=hot" only records the Celsius value. Inside the
     * zwave_device_event branch, a sub-kind without a known detail word (for example "temperature"
     * with none of hot, cool or normal) falls out of the chain and returns UNKNOWN_NOTIFY with no
     * state changed. A null notify throws NullPointerException.
     */
    public int Process(String notify)
    {
    	if (notify.contains("tpC"))	
    	{
    		// Returns the Celsius code even when the text has no "=" and nothing was stored.
    		RecordTemperature(notify, TEMPERATURE_CELSIUS);
    		return TEMPERATURE_CELSIUS;
    	}
    	else if (notify.contains("tpF")) 
    	{
    		RecordTemperature(notify, TEMPERATURE_FAHRENHEIT); 
    		return TEMPERATURE_FAHRENHEIT;
    	}
    	else if (notify.contains("td=disable"))	
    	{
    		thermal = THERMAL_DISABLE;
    		return THERMAL_DISABLE;
    	}
    	else if (notify.contains("td=normal"))
    	{
    		thermal = THERMAL_NORMAL;
    		return THERMAL_NORMAL;
    	}
    	else if (notify.contains("td=hot"))		
    	{
    		thermal = THERMAL_HOT;
    		return THERMAL_HOT;
    	}
    	else if (notify.contains("td=cold"))	
    	{
    		thermal = THERMAL_COLD;
    		return THERMAL_COLD;
    	}
    	else if(notify.contains("audio_detected=on"))
    	{
    		audioDetected = AUDIO_DETECTED_ON;
    		return AUDIO_DETECTED_ON;
    	}
    	else if(notify.contains("audio_detected=off"))	
    	{
    		audioDetected = AUDIO_DETECTED_OFF;
    		return AUDIO_DETECTED_OFF;
    	}
    	else if(notify.contains("zwave_device_event="))	
    	{
    		// "smoke" is tested before "motion", so a device event naming both counts as smoke.
    		// Device events only turn smoke and motion on; their off states come as the separate
    		// zwave_event_* markers further down.
    		if(notify.contains("smoke")) 
    		{ 
    			smokeDetected = SMOKE_DETECTED_ON;
    			return SMOKE_DETECTED_ON; 
    		}
    		else if (notify.contains("motion"))	
    		{ 
    			
    			motionDetected = MOTION_DETECTED_ON;
    			return MOTION_DETECTED_ON; 
    		}
    		else if (notify.contains("temperature"))
    		{
    			if(notify.contains("hot"))
    			{
    				// Z-Wave readings are always stored as Fahrenheit, whatever unit the text
    				// uses.
    				RecordTemperatureForZWave(notify, TEMPERATURE_FAHRENHEIT);
	    			thermal = THERMAL_HOT;
    				return THERMAL_HOT; 
    			}
    			else if(notify.contains("cool"))
    			{
    				RecordTemperatureForZWave(notify, TEMPERATURE_FAHRENHEIT);
	    			thermal = THERMAL_COLD;
    				return THERMAL_COLD; 
    			}
    			else if(notify.contains("normal"))
    			{
    				RecordTemperatureForZWave(notify, TEMPERATURE_FAHRENHEIT);
	    			thermal = THERMAL_NORMAL;
    				return THERMAL_NORMAL; 
    			}
    		}
    		else if (notify.contains("illumination"))
    		{
    			if(notify.contains("bright")) 
    			{ 
    				light = LIGHT_BRIGHT;
    				return LIGHT_BRIGHT; 
    			}
    			else if (notify.contains("dark"))	
    			{ 
    				light = LIGHT_DARK;
    				return LIGHT_DARK; 
    			}
    			else if (notify.contains("normal"))	
    			{ 
    				light = LIGHT_NORMAL;
    				return LIGHT_NORMAL; 
    			}
    		}
    		else if (notify.contains("door"))
    		{
    			if(notify.contains("open")) 
    			{ 
    				doorDetected = DOOR_DETECTED_ON;
    				return  DOOR_DETECTED_ON; 
    			}
    			else if (notify.contains("closed"))
    			{
    				doorDetected = DOOR_DETECTED_OFF;
    				return DOOR_DETECTED_OFF;
    			}
    		}
    	}
    	else if (notify.contains("zwave_event_smoke_detected_off"))	
    	{ 
    		smokeDetected = SMOKE_DETECTED_OFF;
    		return SMOKE_DETECTED_OFF; 
    	}
    	else if (notify.contains("zwave_event_motion_detected_off")) 	
    	{ 
    		motionDetected = MOTION_DETECTED_OFF;
    		return MOTION_DETECTED_OFF; 
    	}
    	
    	return UNKNOWN_NOTIFY;
    }
    
    /**
     * Reads the value between "temperature," and the next comma, so
     * "zwave_device_event=temperature,78,hot" stores 78. If no comma follows, or the value is
     * empty, nothing is stored. A value that is not an integer makes Integer.parseInt throw
     * NumberFormatException, which passes up through Process.
     */
    void RecordTemperatureForZWave(String notify, int type)
    {
    	String strFormat = "temperature,"; 	
    	int indexStart = notify.indexOf(strFormat);
		if (indexStart >= 0)
		{
			indexStart += strFormat.length();
			int indexEnd = notify.indexOf(",", indexStart);
			if (indexStart >= 0 && indexStart < indexEnd)
			{
				String temp = notify.substring(indexStart, indexEnd);
				if(type == TEMPERATURE_CELSIUS)
				{
					temperatureC = Integer.parseInt(temp);
				}
				else if(type == TEMPERATURE_FAHRENHEIT)
				{
					temperatureF = Integer.parseInt(temp);
				}
			}
		}
	
    }
    
    /**
     * Parses everything after the first "=" as an integer, so "tpC=23" sets temperatureC to 23.
     * Any trailing text, such as a space or a unit, makes Integer.parseInt throw
     * NumberFormatException, which passes up through Process.
     */
    void RecordTemperature(String notify, int type)
    {
    	int index = notify.indexOf("=");
		if (index >= 0)
		{
			String temp = notify.substring(index + 1);
			if(type == TEMPERATURE_CELSIUS)
			{
				temperatureC = Integer.parseInt(temp);
			}
			else if(type == TEMPERATURE_FAHRENHEIT)
			{
				temperatureF = Integer.parseInt(temp);
			}
		}
    }
    
    /**
     * Any type other than the two temperature codes returns DEFAULT_TEMPERATURE, the same value as
     * an unset reading.
     */
    public int GetTemperature(int type)
    {
    	if(type == TEMPERATURE_CELSIUS)
    	{
    		return temperatureC; 
    	}
    	else if(type == TEMPERATURE_FAHRENHEIT)
    	{
    		return temperatureF; 
    	}
    	return DEFAULT_TEMPERATURE;
    }
    
    public int GetThermal()
    {
    	return thermal;
    }
    
    public int GetAudioDetected()
    {
    	return audioDetected;
    }
    
    public int GetMotionDetected()
    {
    	return motionDetected;
    }

    public int GetSmokeDetected()
    {
    	return smokeDetected;
    }
        
    public int GetDoorDetected()
    {
    	return doorDetected;
    }
    
    public int GetLight()
    {
    	return light;
    }
    
    /**
     * Uses the same values as the field initialisers, so a reset object reports the same states as
     * a new one.
     */
    public void Reset()
    {
    	temperatureC 	= DEFAULT_TEMPERATURE;
    	temperatureF	= DEFAULT_TEMPERATURE;
    	thermal 		= THERMAL_DISABLE;
    	audioDetected	= AUDIO_DETECTED_OFF;
    	motionDetected	= MOTION_DETECTED_OFF;
    	smokeDetected	= SMOKE_DETECTED_OFF;
    	doorDetected	= DOOR_DETECTED_OFF;
    	light			= LIGHT_DISABLE;
    }
}
