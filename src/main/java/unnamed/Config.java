package unnamed;

/**
 * info about the game
 * 
 */
public final class Config 
{

	public static String appVersion;
	
	/**
	 * The field is not final, so any code can change it from 1.
	 */
	public static byte formatVersion=1;
}
