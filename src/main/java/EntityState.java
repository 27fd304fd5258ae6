/**
 * Plain mutable record of one entity's sprite, timers, position, velocity, health and byte-sized
 * state fields, read and written directly by other code; its only behaviour is the constructor,
 * which creates the attached Node and sets its kind to 2.
 */
final class EntityState {
    
    // Sprite and timing
    TileSheet sprite = null;
    public long timeA;
    public long nextAttackTime;
    public long timeC;
    public int frame;
    
    // Position
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short health;
    
    // Animation
    public byte state;
    public byte stateB;
    public byte stateC;
    public byte flagA = 0;
    public byte flagB = 0;
    public byte type;
    public byte typeB;
    public byte kindA;
    public byte kindB;
    public byte facing;
    public byte mode2;
    public byte level;
    public byte layer;
    public byte depth;
    public short speed;
    
    // Attached node
    Node body = new Node();

    public EntityState() {
        body.kind = 2;
    }
}
