package hds.aplications.com.mycasarenta.models;

/**
 * Class for save the room and the string of each modification
 */
public class ModificationRoom {

    public Room room;

    public String stringModification;

    /**
     * Plain holder, not an ActiveAndroid model, so it is never stored.
     */
    public ModificationRoom(Room room, String stringModification){
        this.room = room;
        this.stringModification = stringModification;

    }
}
