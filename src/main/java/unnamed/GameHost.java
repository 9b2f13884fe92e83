package unnamed;

import java.io.DataInputStream;

/**
 * What GameFlow needs from the program that runs it: the compiled script of the current mission.
 */
public interface GameHost {
    /**
     * @return a stream over the current mission's script file.
     */
    DataInputStream openMissionStream();
}
