/**
 * Stat record for one unit type: the constructor overwrites fields by a type code from 0 to 10,
 * and any field a case leaves alone keeps its initializer, or 0 where there is none. Several codes
 * share most of their values and differ in only a few, as the per-case comments show. A code
 * outside 0 to 10 changes nothing.
 */
final class UnitType {
    public short health;
    public byte size;
    /**
     * Codes 7 and 8 do not set solid, so they keep 1.
     */
    public byte solid = 1;
    /**
     * No code sets a nonzero stunnable, fireResist or spawnsOnDeath.
     */
    public byte stunnable = 0;
    public byte fireResist = 0;
    /**
     * 4 for codes 0, 1, 2, 4 and 5; 0 for all others.
     */
    public byte bulletType = 0;
    /**
     * Every case sets both speeds to 0.
     */
    public byte speedX;
    public byte speedZ;
    public byte weaponType;
    /**
     * Only codes 7 to 10 set this to 1.
     */
    public byte ignoresGravity = 0;
    public byte spawnsOnDeath = 0;
    public byte attackType;
    public byte attackRange;
    public byte attackRangeMax;
    /**
     * Codes 7, 8 and 10 keep a zero hit box; code 9 sets only the width.
     */
    public byte hitBoxWidth = 0;
    public byte hitBoxHeight = 0;
    /**
     * Codes 2 and 7 to 10 keep 1000.
     */
    public short maxDelay = 1000;
    /**
     * Codes 7 to 10 keep 16.
     */
    public byte pointsAwarded = 16;
    /**
     * 127 is the largest byte value; codes 2, 3, 6 and 7 to 10 keep it.
     */
    public byte stance = 127;
    public byte hitFrameA;
    public byte hitFrameB;
    public byte flagV = 0;
    public byte flagW = 0;
    /**
     * Codes 7 to 10 keep 400, as they do for moveSpeed and hitRange at 0.
     */
    public short aggroRange = 400;
    public byte moveSpeed = 0;
    public byte hitRange = 0;
    /**
     * No case sets thinkInterval, so every code has 200.
     */
    public short thinkInterval = 200;
    /**
     * Codes 7 to 10 keep 5000 here and 5 lives.
     */
    public short scoreValue = 5000;
    public byte lives = 5;
    /**
     * Codes 1, 5, 7 and 8 keep tier 1.
     */
    public byte tier = 1;

    /**
     * Each case returns right after its assignments, so no case falls through.
     */
    public UnitType(byte type) {
        switch (type) {
            // Code 0 matches code 4 in every field except health 15 against 1, pointsAwarded 26
            // against 16, scoreValue 1000 against 700 and tier 0 against 1.
            case 0:
                this.health = 15;
                this.size = 4;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 4;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 2;
                this.attackRange = 16;
                this.attackRangeMax = 18;
                this.hitBoxWidth = 12;
                this.hitBoxHeight = 8;
                this.moveSpeed = 50;
                this.hitRange = 30;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 4;
                this.fireResist = 0;
                this.pointsAwarded = 26;
                this.hitFrameA = 12;
                this.hitFrameB = 8;
                this.stance = 1;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 500;
                this.aggroRange = 500;
                this.scoreValue = 1000;
                this.lives = 3;
                this.tier = 0;
                return;
            // Code 1 matches code 5 except health 50 against 70, scoreValue 4000 against 6000 and
            // lives 3 against 4; neither sets tier, so both keep 1.
            case 1:
                this.health = 50;
                this.size = 4;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 5;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 2;
                this.attackRange = 18;
                this.attackRangeMax = 20;
                this.hitBoxWidth = 13;
                this.hitBoxHeight = 8;
                this.moveSpeed = 60;
                this.hitRange = 15;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 4;
                this.fireResist = 0;
                this.pointsAwarded = 20;
                this.hitFrameA = 13;
                this.hitFrameB = 8;
                this.stance = 1;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 500;
                this.aggroRange = 170;
                this.scoreValue = 4000;
                this.lives = 3;
                return;
            // Code 2 has one health point, attackType 0 and attackRange 0, and sets no stance or
            // maxDelay, so it keeps 127 and 1000.
            case 2:
                this.health = 1;
                this.size = 4;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 4;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 0;
                this.attackRange = 0;
                this.attackRangeMax = 4;
                this.hitBoxWidth = 16;
                this.hitBoxHeight = 12;
                this.moveSpeed = 50;
                this.hitRange = 60;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 4;
                this.fireResist = 0;
                this.pointsAwarded = 20;
                this.hitFrameA = 0;
                this.hitFrameB = 0;
                this.flagV = 0;
                this.flagW = 0;
                this.aggroRange = 170;
                // The only negative scoreValue among the codes; a short holds -1500.
                this.scoreValue = -1500;
                this.lives = 0;
                this.tier = 3;
                return;
            // Code 3 matches code 6 except health 25 against 6, pointsAwarded 28 against 18,
            // aggroRange 130 against 230 and lives 3 against 6.
            case 3:
                this.health = 25;
                this.size = 3;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 5;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 1;
                this.attackRange = 4;
                this.attackRangeMax = 3;
                this.hitBoxWidth = 5;
                this.hitBoxHeight = 5;
                this.moveSpeed = 40;
                this.hitRange = 30;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 0;
                this.fireResist = 0;
                this.pointsAwarded = 28;
                this.hitFrameA = 13;
                this.hitFrameB = 8;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 200;
                this.aggroRange = 130;
                this.scoreValue = 1200;
                this.lives = 3;
                this.tier = 2;
                return;
            case 4:
                this.health = 1;
                this.size = 4;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 4;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 2;
                this.attackRange = 16;
                this.attackRangeMax = 18;
                this.hitBoxWidth = 12;
                this.hitBoxHeight = 8;
                this.moveSpeed = 50;
                this.hitRange = 30;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 4;
                this.fireResist = 0;
                this.pointsAwarded = 16;
                this.hitFrameA = 12;
                this.hitFrameB = 8;
                this.stance = 1;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 500;
                this.aggroRange = 500;
                this.scoreValue = 700;
                this.lives = 3;
                this.tier = 1;
                return;
            case 5:
                this.health = 70;
                this.size = 4;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 5;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 2;
                this.attackRange = 18;
                this.attackRangeMax = 20;
                this.hitBoxWidth = 13;
                this.hitBoxHeight = 8;
                this.moveSpeed = 60;
                this.hitRange = 15;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 4;
                this.fireResist = 0;
                this.pointsAwarded = 20;
                this.hitFrameA = 13;
                this.hitFrameB = 8;
                this.stance = 1;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 500;
                this.aggroRange = 170;
                this.scoreValue = 6000;
                this.lives = 4;
                return;
            case 6:
                this.health = 6;
                this.size = 3;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 5;
                this.ignoresGravity = 0;
                this.spawnsOnDeath = 0;
                this.attackType = 1;
                this.attackRange = 4;
                this.attackRangeMax = 3;
                this.hitBoxWidth = 5;
                this.hitBoxHeight = 5;
                this.moveSpeed = 40;
                this.hitRange = 30;
                this.solid = 0;
                this.stunnable = 0;
                this.bulletType = 0;
                this.fireResist = 0;
                this.pointsAwarded = 18;
                this.hitFrameA = 13;
                this.hitFrameB = 8;
                this.flagV = 0;
                this.flagW = 0;
                this.maxDelay = 200;
                this.aggroRange = 230;
                this.scoreValue = 1200;
                this.lives = 6;
                this.tier = 2;
                return;
            // Codes 7 and 8 differ only in health, 15 against 1, and keep solid 1, a zero hit box
            // and the later initializers.
            case 7:
                this.health = 15;
                this.size = 1;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 0;
                this.ignoresGravity = 1;
                this.spawnsOnDeath = 0;
                this.attackType = 0;
                this.attackRange = 3;
                this.attackRangeMax = 3;
                return;
            case 8:
                this.health = 1;
                this.size = 1;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 0;
                this.ignoresGravity = 1;
                this.spawnsOnDeath = 0;
                this.attackType = 0;
                this.attackRange = 3;
                this.attackRangeMax = 3;
                return;
            // Code 9 is the only case with weaponType 2, and its hit box height stays 0.
            case 9:
                this.health = 1;
                this.size = 2;
                this.solid = 0;
                this.stunnable = 0;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 2;
                this.ignoresGravity = 1;
                this.spawnsOnDeath = 0;
                this.attackType = 0;
                this.attackRange = 3;
                this.attackRangeMax = 3;
                this.hitBoxWidth = 2;
                this.tier = 3;
                return;
            // Code 10 equals code 8 except solid 0 and tier 3.
            case 10:
                this.health = 1;
                this.solid = 0;
                this.stunnable = 0;
                this.size = 1;
                this.speedX = 0;
                this.speedZ = 0;
                this.weaponType = 0;
                this.ignoresGravity = 1;
                this.spawnsOnDeath = 0;
                this.attackType = 0;
                this.attackRange = 3;
                this.attackRangeMax = 3;
                this.tier = 3;
                return;
            // Any other code returns with every field still at its initializer or 0.
            default:
                return;
        }
    }
}
