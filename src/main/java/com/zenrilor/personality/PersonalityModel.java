/*
 * Holds one personality record as read from or written to MySQLiteHelper, which keys records by
 * phone number. The package-private constructor carries the database row id. The public
 * constructor leaves id at 0 for records not yet stored, which MySQLiteHelper matches by number
 * rather than by id. Fields are set only by the constructors.
 */
package com.zenrilor.personality;

public class PersonalityModel
{
    private int id;
    private String number; //phone
    private String name;
    private int type;
    private String personalityData;
    private boolean isEdited;

    // Constructor
    PersonalityModel(final int id, final String number, final String name, final int type,
             final String personalityData, final boolean isEdited, final boolean isCompatibilityChecked)
    {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.personalityData = personalityData;
        this.isEdited = isEdited;
    }

    /**
     * Please use the other constructor with id when creating from database.
     * @param number
     * @param name
     * @param type
     * @param personalityData
     * @param isEdited
     * @param isCompatibilityChecked
     */
    public PersonalityModel(final String number, final String name, final int type, final String personalityData,
                            final boolean isEdited, final boolean isCompatibilityChecked)
    {
        this.number = number;
        this.name = name;
        this.type = type;
        this.personalityData = personalityData;
        this.isEdited = isEdited;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getNumber() { return number; }

    public String getPersonalityData() { return personalityData; }

    int getType() { return type; }

    @Override
    public String toString() {
        // Requires personalityData to be non-null; the string reports only whether that data is
        // empty, never its contents.
        return "Personality [number=" + number + ", name=" + name + ", data exist=" + (personalityData.isEmpty()?"No":"Yes") + "]";
    }

    public boolean isEdited() { return isEdited; }
}
