/*
 * A value wrapper over the room type text that stores nothing on its own.
 */
package hds.aplications.com.mycasarenta.models;

/**
 * The type of a room, named by the API text, e.g. "Habitación doble". Not stored on its own: a
 * Room keeps the text in its room_type column.
 */
public class RoomType {

    private final String name;

    public RoomType(String name){
        // Null becomes "", so getName never returns null.
        this.name = name != null ? name : "";
    }

    public String getName(){
        return this.name;
    }
}
