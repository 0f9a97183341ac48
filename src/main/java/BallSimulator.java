/*
 * Precomputes a putt for one ball on a tile course and records it as a timeline that callers
 * replay later. simulate applies the starting impulse and then calls stepBall once per 1024 time
 * units. Each step rebuilds the slope, friction and turning forces of the tile under the ball and
 * integrates them. It scans nearby wall segments for contacts, retries with half the time while
 * the ball sinks too deep, resolves contacts with an impulse, and checks for the cup or for rest.
 * Every step packs position and flags into one timeline int, which getPosition interpolates and
 * collectFlags drains of event flags. Unless placeBall or setFlags has put the ball's play state
 * at 1, the run ends after one step.
 */
import java.util.Vector;

public class BallSimulator 
{
    /**
     * Eight wall-segment shapes, one per bit of a cell's wall mask (tiles[y][x][3]). checkCell
     * gives the shared probe the shape for each set bit, and collide reads each shape's left and
     * top as the wall normal.
     */
    private static final Rect[] DIRECTIONS = new Rect[]
    {
        new Rect((byte)1,0x0,0x10000,0x0,0x3333,0x3333,0x3333),
        new Rect((byte)1,-0xb505,0xb505,0x0,0x0,0x3333,0x3333),
        new Rect((byte)1,-0x10000,0x0,0x0,0x0,0x0,0x3333),
        new Rect((byte)1,-0xb505,-0xb505,0x3333,0x0,0x0,0x3333),
        new Rect((byte)1,0x0,-0x10000,0x0,0x0,0x3333,0x0),
        new Rect((byte)1,0xb505,-0xb505,0x0,0x0,0x3333,0x3333),
        new Rect((byte)1,0x10000,0x0,0x3333,0x0,0x3333,0x3333),
        new Rect((byte)1,0xb505,0xb505,0x3333,0x0,0x0,0x3333)
    };
    /**
     * Squared threshold, compared against lengthSquared of both velocity and acceleration when
     * counting rest steps.
     */
    private static final int REST_LIMIT = FixedMath.multiply(8192,8192);
    /**
     * Squared speed limit for dropping into the cup, scaled down with distance in dropsInCup.
     */
    private static final int CUP_SPEED = FixedMath.multiply(98304,98304);
    /**
     * Squared capture radius around course.cupPoint.
     */
    private static final int CUP_RANGE = FixedMath.multiply(4588,4588);

    /**
     * Total time simulated by the last run, 1024 per step, so elapsed >> 10 equals lastStep.
     */
    public int elapsed;
    private TileMap course;
    /**
     * Snapshot of the ball taken after the step's forces are set, restored when a sub-step is
     * rolled back.
     */
    private Transform scratchBall = new Transform();
    /**
     * Body contacts found by the latest scanContacts; cleared at each scan and consumed by
     * applyImpulses.
     */
    private Vector contacts = new Vector();
    private Transform[] balls;
    /**
     * Per-ball flags: the low three bits hold the play state (placeBall sets 1, which keeps
     * simulate running, and the cup sets 2), flag 8 marks a timeline overrun, flag 16 the cup drop
     * and flag 32 a wall contact.
     */
    private byte[] ballFlags;
    /**
     * Index of the last timeline entry written by simulate.
     */
    private int lastStep;
    /**
     * Ball being simulated; set by simulate and read by every step helper and by getPosition.
     */
    private int ballIndex;
    /**
     * One Transform reused for every wall segment tested, so every contact it produces references
     * this same object.
     */
    private Transform wallProbe = new Transform();
    /**
     * Shared scratch vector for simulate, stepBall, dropsInCup and applyImpulses; each of them
     * sets it just before reading it.
     */
    private Vec2 workVec = new Vec2();
    /**
     * Slow steps left before the ball is stopped; reset to 5 by any step whose velocity or
     * acceleration is not below REST_LIMIT.
     */
    private int restCount;
    /**
     * Packed per-step record written by simulate; allocated with 1920 entries on first use and
     * kept across runs until clearTimeline.
     */
    private int[] timeline;
    
    /**
     * Creates one ball per course actor, each a round shape (type 0) with radius 2294 in
     * shape.left and zero flags. State flag 4 is set so checkPair ignores the ball until placeBall
     * clears it.
     */
    public BallSimulator(TileMap selectedCourse)
    {
        course = selectedCourse;
        elapsed = 0;
        
        ballFlags = new byte[course.actors.length];            
        balls = new Transform[course.actors.length];
        
        for(int index=0; index<course.actors.length; index++)
        {
            ballFlags[index] = 0;
            balls[index] = new Transform();
            balls[index].shape.type = 0;
            balls[index].shape.left = 2294;
            balls[index].mass = 6554;
            balls[index].restitution = 45875;
            balls[index].state = 4;
        }
    }
    
    /**
     * Play-state bits can only be added here, by OR, so an existing state of 1 combined with 2
     * reads as 3.
     */
    public void setFlags(int index, byte flags)
    {
        ballFlags[index] |= (flags & 7);
    }
    
    /**
     * Returns the OR of the event flags (mask 0xf8) over every timeline entry between the two
     * times. It clears them as it goes, so each event is reported once even when ranges overlap,
     * while play state and position bits are kept. Times map to entries by >> 10 and are clamped
     * to 0..lastStep: 3000 to 5000 reads entries 2 to 4, and a start after the end returns 0. A
     * timeline from simulate is required.
     */
    public final byte collectFlags(int startTime, int endTime)
    {
        int startIndex = startTime >> 10;
        int endIndex = endTime >> 10;
        byte result = 0;
        
        if(startIndex < 0)
            startIndex = 0;
        else if(startIndex > lastStep)
            startIndex = lastStep;
            
        if(endIndex < 0)
            endIndex = 0;
        else if(endIndex > lastStep)
            endIndex = lastStep;
            
        for(int frame=startIndex; frame<=endIndex; frame++)
        {
            result |= timeline[frame];
            timeline[frame] &= (~0xf8);
        }
        
        return (byte)(result & 0xf8);
    }
    
    /**
     * Returns the fixed-point surface height at a map point. It returns -1 when tiles are not
     * loaded, the point lies off the map or the cell is empty (tile id -1).
     */
    public final int lookupSurface(Vec2 targetSpot)
    {
        int height = 0;
        int x, y, cx;
        Sprite tile;
            
        if(course == null || TileMap.tileTypes == null || 
            targetSpot.x < 0 || targetSpot.x > ((course.tilesWide-1) * 13107) ||
            targetSpot.y < 0 || targetSpot.y > ((course.tilesHigh-1) * 13107))
        {
            return -1;
        }
            
        // The bounds check above keeps these cell indices inside the grid, accepting coordinates
        // up to (tilesWide-1)*13107 and (tilesHigh-1)*13107 inclusive.
        x = targetSpot.x / 13107;
        y = targetSpot.y / 13107;
        
        if(course.tiles[y][x][0] == -1) return -1; 
        
        tile = course.getTileType(course.tiles[y][x][0]);
        // The max against 0 turns a negative cell level into height 0.
        height = Math.max(height,FixedMath.toFixed(course.tiles[y][x][2]));
    
        // This holds only when the max left the level unchanged, so cells with a negative level
        // get no slope. One axis then adds the fractional position across the cell, rising with a
        // positive slope and falling with a negative one, and x takes precedence over y. Half way
        // across a cell of level 2 that slopes up in x reads as two and a half levels.
        if(course.tiles[y][x][2] == FixedMath.integerPart(height))
        {
            if(tile.slope.x > 0)
            {
                cx = FixedMath.fractionPart(FixedMath.divide(targetSpot.x,13107));
                height = FixedMath.toFixed(course.tiles[y][x][2]) + cx;
            }
            else if(tile.slope.x < 0)
            {
                cx = 65536 - FixedMath.fractionPart(FixedMath.divide(targetSpot.x,13107));
                height = FixedMath.toFixed(course.tiles[y][x][2]) + cx;
            }
            else if(tile.slope.y > 0)
            {
                cx = FixedMath.fractionPart(FixedMath.divide(targetSpot.y,13107));
                height = FixedMath.toFixed(course.tiles[y][x][2]) + cx;
            }
            else if(tile.slope.y < 0)
            {
                cx = 65536 - FixedMath.fractionPart(FixedMath.divide(targetSpot.y,13107));
                height = FixedMath.toFixed(course.tiles[y][x][2]) + cx;
            }
        }
        
        return height;
    }
     
    /**
     * Puts a ball at a position with play state 1 and clears its state flag 4, so it takes part in
     * collisions and simulate keeps stepping it. Earlier event flags are dropped.
     */
    public void placeBall(int ballIndex, Vec2 position)
    {
        ballFlags[ballIndex] = 1;
        balls[ballIndex].state &= (~4);
        balls[ballIndex].origin.x = position.x;
        balls[ballIndex].origin.y = position.y;
    }
    
    /**
     * Writes the ball's position at a time, interpolating between the two timeline entries around
     * it. Entry n covers time n*1024, so 2560 lies half way between entries 2 and 3 and weighs
     * them equally. At or past the last step it returns the ball's final origin, which keeps the 8
     * low bits that the packing drops.
     */
    public final void getPosition(int timeIndex, Vec2 targetSpot)
    {
        int step = timeIndex >> 10;
        int offset = timeIndex - (step << 10);
        int curPos, nextPos;
        int curInfluence, nextInfluence;
        
        if(step > lastStep - 1)
        {
            targetSpot.x = balls[ballIndex].origin.x;
            targetSpot.y = balls[ballIndex].origin.y;
        }
        else
        {
           /** 
            * Linear interpolation between the two neighbouring timeline entries.
            */       
            curInfluence = FixedMath.divide((1<<10)-offset,1<<10);
            nextInfluence = FixedMath.divide(offset,1<<10);
            
            // Unpacks x from bits 20-31 to a value whose low 8 bits are zero. The mask removes the
            // sign bits an arithmetic shift copies in, so a packed 0x123 comes back as 0x12300.
            curPos = (((timeline[step] >> 20) << 8) & 0xfff00);
            nextPos = (((timeline[step+1] >> 20) << 8) & 0xfff00);
            
            targetSpot.x = FixedMath.multiply(curPos,curInfluence) + 
                FixedMath.multiply(nextPos,nextInfluence);
            
            // y already sits in bits 8-19, so the shifts only clear the flag byte and the mask
            // drops x.
            curPos = (((timeline[step] >> 8) << 8) & 0xfff00);
            nextPos = (((timeline[step+1] >> 8) << 8) & 0xfff00);
            
            targetSpot.y = FixedMath.multiply(curPos,curInfluence) + 
                FixedMath.multiply(nextPos,nextInfluence);
        }
    }
    
    /**
     * Frees the timeline. simulate allocates a new one, and collectFlags, or getPosition inside
     * the recorded range, need one before they are called.
     */
    public void clearTimeline()
    {
        timeline = null;
    }
    
    /**
     * Entry 0 records the start, and each loop pass advances one 1024-unit step and records the
     * result. The run ends when the ball stops moving or leaves play state 1, for instance in the
     * cup. At entry 1919 the ball is forced to stop and flagged with 8.
     */
    public void simulate(int ballIndex, int power, Vec2 aimDirection)
    {
        boolean done;
        
        if(course == null || TileMap.tileTypes == null)
            return;
            
        if(timeline == null)
            timeline = new int[1920];
            
        elapsed = 0;
        lastStep = 0;
        this.ballIndex = ballIndex;
        
        /** Encode the ball's current position and flags into the first timeline entry */
                 
        timeline[0] = ((balls[this.ballIndex].origin.x >> 8) << 20) & 0xfff00000; //bits 20-31 x
        timeline[0] |= ((balls[this.ballIndex].origin.y >> 8) << 8) & 0x000fff00; //bits 8-19 y
        timeline[0] |= ballFlags[this.ballIndex] & 0xff; //bits 0-7 flags
                   
        /** Initial impulse: aim direction scaled by the square of the power */        
        workVec.set(aimDirection);
        // Power is applied twice, so doubling it quadruples the impulse. nudge adds the impulse to
        // the current velocity and marks the ball as moving.
        workVec.scale(power); 
        workVec.scale(power);
        workVec.scale(360448);
        nudge(balls[this.ballIndex],workVec); 
           
        // Five slow steps on flat ground, with no fast step between them, bring the ball to rest
        // in stepBall.
        restCount = 5;
        done = false;
                    
        while(!done)
        {
            // Each entry counts as 1024 time units even when stepBall halved its sub-step, so a
            // rolled-back step moves the ball over less than its share of time.
            stepBall(1024);
            // done stays true unless the else-if below finds the ball still in play and moving.
            done = true;
            elapsed += 1024;
            lastStep++;
            
            /** Make sure we don't overrun the queue */
            if(lastStep >= 1919)
            {
                // Freezing the ball here and recording flag 8 ends the loop before any write past
                // index 1919.
                balls[this.ballIndex].velocity.x = 0;
                balls[this.ballIndex].velocity.y = 0;
                balls[this.ballIndex].state &= (~2);
                ballFlags[this.ballIndex] |= 8;
            }
            /** Keep simulating while the ball is in play and still moving */
            else if((ballFlags[this.ballIndex] & 7) == 1 && 
                (balls[this.ballIndex].state & 2) != 0)
            {
                done = false;
            }
                        
            timeline[lastStep] = ((balls[this.ballIndex].origin.x >> 8) << 20) & 0xfff00000; //bits 20-31 x
            timeline[lastStep] |= ((balls[this.ballIndex].origin.y >> 8) << 8) & 0x000fff00; //bits 8-19 y
            timeline[lastStep] |= ballFlags[this.ballIndex] & 0xff; //bits 0-7 flags
        }
    }
    
    /**
     * Advances the current ball by one step of at most dt. It rebuilds the forces from the tile
     * under the ball, then integrates and scans for contacts, halving dt and restoring the
     * snapshot while a contact is too deep. It then resolves the remaining contacts and checks the
     * cup and the rest counter. The ball's centre must lie inside the map, since mapX and mapY are
     * not clamped here as they are in scanContacts.
     */
    private void stepBall(int dt)
    {
        boolean positionValid = true;
        int mapX = balls[ballIndex].origin.x / 13107;
        int mapY = balls[ballIndex].origin.y / 13107;
        Sprite tile;
        int xOffset, yOffset, cellWidth;
        
        /** Reset collision accumulation variables */                   
        balls[ballIndex].slopeForce.x = 0;
        balls[ballIndex].slopeForce.y = 0;
        balls[ballIndex].acceleration.x = 0;
        balls[ballIndex].acceleration.y = 0;
        balls[ballIndex].friction.x = 0;
        balls[ballIndex].friction.y = 0;
        
        tile = course.getTileType(course.tiles[mapY][mapX][0]);
            
        /** Slope force from the tile under the ball, skipped after a collision in the previous step */
         
        if((timeline[lastStep] & 32) == 0)
        {
            // Flag 32 is read from the previous step's entry because scanContacts sets it in
            // ballFlags, and simulate copies ballFlags into that entry. The force is the negated
            // tile slope.
            balls[ballIndex].slopeForce.x += -FixedMath.multiply(65536,tile.slope.x);
            balls[ballIndex].slopeForce.y += -FixedMath.multiply(65536,tile.slope.y);
        }
            
        // Friction was just reset to 0, so this keeps the tile's friction and turns a negative
        // value into 0. integrate scales velocity minus acceleration by friction, so on a tile
        // with zero friction the acceleration set below has no effect.
        balls[ballIndex].friction.x = Math.max(balls[ballIndex].friction.x,tile.friction.x);
        balls[ballIndex].friction.y = Math.max(balls[ballIndex].friction.y,tile.friction.y);

        if(tile.turnPoint != 0)
        {
            /** Tangential force around a point of the tile, within cellWidth of it */
            xOffset = 0;
            yOffset = 0;
            cellWidth = 13107;
                
            // Case 1 turns around the cell centre within half a cell. Cases 2 to 5 turn around one
            // of the cell's corners within a full cell, and any other value around the cell's
            // origin corner.
            switch(tile.turnPoint)
            {
                case 1:
                    xOffset = 6553;
                    yOffset = 6553;
                    cellWidth = 6553;
                    break;
                case 2:
                    cellWidth = 13107;
                    xOffset = 0;
                    yOffset = 13107;
                    break;
                case 3:
                    cellWidth = 13107;
                    xOffset = 13107;
                    yOffset = 0;
                    break;
                case 4:
                    cellWidth = 13107;
                    xOffset = 0;
                    yOffset = 0;
                    break;
                case 5:
                    cellWidth = 13107;
                    xOffset = 13107;
                    yOffset = 13107;
                    break;
                default:
                    cellWidth = 13107;
                    xOffset = 0;
                    yOffset = 0; 
            }
             
            workVec.setXY(balls[ballIndex].origin.x - (mapX * 13107 + xOffset),
                          balls[ballIndex].origin.y - (mapY * 13107 + yOffset));

            // Inside the radius, the acceleration is the offset turned a quarter turn, (y, -x).
            // Its strength grows linearly from 0 at the point to tile.force.x at the radius, so a
            // ball 6553 from a corner with radius 13107 gets about half. Outside the radius the
            // acceleration stays 0.
            if(workVec.lengthSquared() < FixedMath.multiply(cellWidth,cellWidth))
            {
                int strength = FixedMath.multiply(tile.force.x,FixedMath.divide(workVec.length(),cellWidth));
                balls[ballIndex].acceleration.setXY(workVec.y,-workVec.x);
                balls[ballIndex].acceleration.normalize();
                balls[ballIndex].acceleration.scale(strength);
            }
        }
        else
        {
            // Tiles without a turn point apply their force vector directly.
            balls[ballIndex].acceleration.x += tile.force.x;
            balls[ballIndex].acceleration.y += tile.force.y;
        }
          
        /** Retry the step with half the time while the ball would sink too deep into a wall */    
    
        scratchBall.copyFrom(balls[ballIndex]);  
        
        // With dt starting at 1024 the tries run at 1024, 512, 256 and 128. A too-deep result at
        // 128 halves dt to 64, which ends the loop with the ball restored to its start,
        // positionValid still true and the deep contacts left for applyImpulses.
        while(positionValid && dt > 64)
        {
            positionValid = false;
            
            // Clears the event flags so only events of the current attempt reach the timeline; the
            // play state is kept.
            ballFlags[ballIndex] &= 7;
            
            integrate(balls[ballIndex],dt);
            
            switch(scanContacts())
            {
                case 2: //too deep: halve the step and restore the ball
                    dt >>= 1;
                    positionValid = true;
                    balls[ballIndex].copyFrom(scratchBall);
                    break;
                case 1: //light contact, apply an impulse
                    // A light contact ends the loop, since positionValid stays false.
                    applyImpulses();
                    break;
                case 0: //no collision
                    break;
            }
        }

        /** still too deep at the smallest step */
        if(positionValid) applyImpulses();
            
        boolean inCup = dropsInCup(balls[ballIndex]);
        
        // The rest counter only falls in steps that are slow, weakly pushed and free of slope
        // force. A slow step on a slope leaves the counter unchanged rather than resetting it.
        if(balls[ballIndex].velocity.lengthSquared() < REST_LIMIT && 
            balls[ballIndex].acceleration.lengthSquared() < REST_LIMIT)
        {
            //no contact forces acting on the ball
            if(balls[ballIndex].slopeForce.x == 0 && balls[ballIndex].slopeForce.y == 0)
            {
                 restCount--;
            }
        }
        else
        {
            restCount = 5;
        }
           
        // Clearing state flag 2 stops integrate and scanContacts for this ball and lets simulate
        // finish.
        if(inCup || restCount == 0)
        {
            balls[ballIndex].velocity.x = 0;
            balls[ballIndex].velocity.y = 0;
            balls[ballIndex].state &= (~2);
        }
        
        // Resting in the cup sets event 16 and play state 2, and bit 4 removes the ball
        // from later collision checks.
        if(inCup)
        {
            // Flag 16 reaches the timeline because it is set after the last clearing of event
            // flags in this step.
            ballFlags[ballIndex] |= 16;
            ballFlags[ballIndex] &= 248;
            ballFlags[ballIndex] |= 2;
            balls[ballIndex].state |= 4;
        }
    }
    
    /**
     * Takes a two-stage step on each axis. dv0 is the change from the current velocity and dv1 the
     * change from the velocity already moved by dv0. Their average is added before the position
     * moves by the new velocity. Each change is dt times the slope force minus friction*(velocity
     * - acceleration)/mass, so friction draws the velocity toward the acceleration vector.
     */
    private void integrate(Transform ball, int dt)
    {
        /** Integrate velocity and position over dt; only moving balls are updated */
     
        if((ball.state & 2) == 0) return;
 
        int dv, dv0, dv1;
        
        dv = FixedMath.divide(FixedMath.multiply(ball.friction.x,ball.velocity.x - ball.acceleration.x),ball.mass);
        dv0 = FixedMath.multiply(dt,ball.slopeForce.x - dv);
                    
        dv = FixedMath.divide(FixedMath.multiply(ball.friction.x,(ball.velocity.x - ball.acceleration.x + dv0)),ball.mass);
        dv1 = FixedMath.multiply(dt,ball.slopeForce.x - dv);
        
        /** Average value of two steps */            
        ball.velocity.x += (dv0 + dv1) >> 1;
        ball.origin.x += FixedMath.multiply(dt,ball.velocity.x);
            
        /** Same for the y axis */

        dv = FixedMath.divide(FixedMath.multiply(ball.friction.y,ball.velocity.y - ball.acceleration.y),ball.mass);
        dv0 = FixedMath.multiply(dt,ball.slopeForce.y - dv);

        dv = FixedMath.divide(FixedMath.multiply(ball.friction.y,(ball.velocity.y - ball.acceleration.y + dv0)),ball.mass);
        dv1 = FixedMath.multiply(dt,ball.slopeForce.y - dv);
        
        /** Average value of two steps */            
        ball.velocity.y += (dv0 + dv1) >> 1;
        ball.origin.y += FixedMath.multiply(dt,ball.velocity.y);
    }

    /**
     * Tests the current ball against the walls of each cell its bounding square touches and
     * returns the strongest result, where 2 beats 1 and 1 beats 0. The square spans the centre
     * plus or minus the radius in shape.left, converted to cells and clamped to the map. A ball
     * not marked as moving returns 0 at once with the contact list empty.
     */
    private int scanContacts()
    {
        int x, y;
        int left, top, right, bottom;
        Sprite tile;
        int contactLevel = 0;
        int tempLevel; 
        
        contacts.removeAllElements();

        if((balls[ballIndex].state & 2) == 0) 
            return contactLevel;
      
        left = FixedMath.integerPart(FixedMath.divide(balls[ballIndex].origin.x - balls[ballIndex].shape.left,13107));
        top = FixedMath.integerPart(FixedMath.divide(balls[ballIndex].origin.y - balls[ballIndex].shape.left,13107));
        right = FixedMath.integerPart(FixedMath.divide(balls[ballIndex].origin.x + balls[ballIndex].shape.left,13107));
        bottom = FixedMath.integerPart(FixedMath.divide(balls[ballIndex].origin.y + balls[ballIndex].shape.left,13107));

        if(left < 0) left = 0;
        if(top < 0) top = 0;
        if(right >= course.tilesWide) right = course.tilesWide - 1;
        if(bottom >= course.tilesHigh) bottom = course.tilesHigh - 1;
        
        for(y = top; y <= bottom; y++)
        {
            for(x = left; x <= right; x++)
            {
                tile = course.getTileType(course.tiles[y][x][0]);
                tempLevel = checkCell(balls[ballIndex],(byte)x,(byte)y,tile);
                    
                if(tempLevel == 2) 
                    contactLevel = tempLevel;
                else if(tempLevel == 1 && contactLevel != 2)
                    contactLevel = tempLevel;
            }
        }
        
        //mark the collision in the ball's flags
        if(contactLevel != 0) ballFlags[ballIndex] |= 32;

        return contactLevel;
    }
    
    /**
     * Bit i of the cell's wall mask selects DIRECTIONS[i]. The shared probe is rebuilt for each
     * set bit with the cell origin, zero velocity, restitution 26214 and static flag 1, so it
     * never moves. Returns the highest level found among the walls.
     */
    private int checkCell(Transform ball, byte x, byte y, Sprite tile)
    {
        byte i;
        int collisionType;
        int resultLevel = 0;
            
        for(i = 0; i < 8; i++)
        {               
            if((course.tiles[y][x][3] & (1 << i)) != 0)
            {
                wallProbe.shape = DIRECTIONS[i];
                wallProbe.restitution = 26214;
                wallProbe.state |= 1;
                wallProbe.velocity.setXY(0,0);
              
                wallProbe.origin.setXY(13107 * x,13107 * y);
                                    
                collisionType = checkPair(ball,wallProbe);
                if(resultLevel < collisionType) resultLevel = collisionType;
            }
        }
        
        return resultLevel;
    }
    
    /**
     * Only a ball (shape type 0) paired with a wall (type 1) is tested, and only when neither
     * carries state flag 4. A hit marks each non-static side as moving.
     */
    private int checkPair(Transform ball, Transform obstacle)
    {
        int hit = 0;
        
        if(((ball.state & 4) == 0) && ((obstacle.state & 4) == 0))
        {
            if((ball.shape.type == 0 && obstacle.shape.type == 1) ||
                (ball.shape.type == 1 && obstacle.shape.type == 0))
            {
                hit = collide(ball,obstacle);
            }
        }
            
        if(hit != 0)
        {
            if((ball.state & 1) == 0)
                ball.state |= 2;
                    
            if((obstacle.state & 1) == 0)
                obstacle.state |= 2;
        }

        return hit;
    }
    
    /**
     * Tests one round ball against one straight wall segment and adds a Body to contacts on a hit.
     * The wall's shape.left and shape.top form its normal, and right/bottom and width/height give
     * the segment's two ends relative to its origin. Either argument order works, since the type-0
     * shape is taken as the ball.
     */
    private int collide(Transform ball, Transform wall)
    {
        Transform ball_;
        Transform wall_;
        int gradient, bias, dPlanar, approach;
        Vec2 dVel;
        int xHit, yHit;
        int xMin, yMin, xMax, yMax;
        Body tempContact;
        
        if(ball.shape.type == 0)
        {
            ball_ = ball;
            wall_ = wall;        
        }
        else
        {
            wall_ = ball;
            ball_ = wall;
        }
        
        int collisionType = 0;

        /** Distance of the ball's centre from the wall's plane, and of its surface */        
        bias = (- FixedMath.multiply(wall_.shape.left,wall_.shape.right)) - 
            FixedMath.multiply(wall_.shape.top,wall_.shape.bottom); 
        dPlanar = (FixedMath.multiply(wall_.shape.left,ball_.origin.x - wall_.origin.x)) +
            FixedMath.multiply(wall_.shape.top,ball_.origin.y - wall_.origin.y) + bias;
        // gradient is the gap between the ball's surface and the plane. With radius 2294 and the
        // centre 1000 in front of the plane, it is -1294, an overlap.
        gradient = dPlanar - ball_.shape.left;
 
        dVel = new Vec2(ball_.velocity.x - wall_.velocity.x, ball_.velocity.y - wall_.velocity.y);
        // approach is the closing speed along the normal. Only a ball moving toward the wall's
        // front (approach < 0) can make contact, so a ball already leaving a wall is not pushed
        // again.
        approach = FixedMath.multiply(dVel.x,wall_.shape.left) + FixedMath.multiply(dVel.y,wall_.shape.top);

        if(gradient <= 2048 && approach < 0)
        {
            // (xHit, yHit) is the centre's foot on the plane. The test below accepts it when it
            // lies between the segment's two ends, in either order, on both axes.
            xHit = ball_.origin.x - FixedMath.multiply(dPlanar,wall_.shape.left);
            yHit = ball_.origin.y - FixedMath.multiply(dPlanar,wall_.shape.top);
            xMin = wall_.origin.x + wall_.shape.right;
            yMin = wall_.origin.y + wall_.shape.bottom;
            xMax = wall_.origin.x + wall_.shape.width;
            yMax = wall_.origin.y + wall_.shape.height;
                
            if(((xMin <= xHit && xMax >= xHit) || (xMin >= xHit && xMax <= xHit)) &&
                ((yMin <= yHit && yMax >= yHit) || (yMin >= yHit && yMax <= yHit)))
            {
                // Along the segment, a gap from -2048 to 2048 is a light contact (1) and a gap
                // between -6553 and -2048 exclusive is a deep one (2). A gap of -6553 or less adds
                // nothing.
                if(gradient > -6553)
                {
                    if(gradient < -2048)
                    {
                        tempContact = new Body();
                        tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                        tempContact.relativeVelocity = dVel;
                        tempContact.primary = ball_;
                        tempContact.secondary = wall_;
                        contacts.addElement(tempContact);
                        collisionType = 2;
                    }
                    else
                    {
                        tempContact = new Body();
                        tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                        tempContact.relativeVelocity = dVel;
                        tempContact.primary = ball_;
                        tempContact.secondary = wall_;
                        contacts.addElement(tempContact);
                        collisionType = 1;
                    }
                }
            }
            else
            {
                // Past the segment's ends, the distance from the centre to each end point decides
                // instead, within the same 2048 band. Both ends can add a contact, the second
                // never lowers a 2 to 1, and each contact keeps the plane normal rather than the
                // direction to the end.
                Vec2 edge = new Vec2();
                int planeDist;
            
                edge.setXY(ball_.origin.x - xMin,ball_.origin.y - yMin);
                planeDist = edge.length() - ball_.shape.left;
                
                if(Math.abs(planeDist) <= 2048)
                {
                    tempContact = new Body();
                    tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                    tempContact.relativeVelocity = dVel;
                    tempContact.primary = ball_;
                    tempContact.secondary = wall_;
                    contacts.addElement(tempContact); 
                    collisionType = 1;
                }
                else if(planeDist < -2048)
                {
                    tempContact = new Body();
                    tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                    tempContact.relativeVelocity = dVel;
                    tempContact.primary = ball_;
                    tempContact.secondary = wall_;
                    contacts.addElement(tempContact);
                    collisionType = 2;
                }
                                
                edge.setXY(ball_.origin.x - xMax,ball_.origin.y - yMax);
                planeDist = edge.length() - ball_.shape.left;
                
                if(Math.abs(planeDist) <= 2048)
                {
                    tempContact = new Body();
                    tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                    tempContact.relativeVelocity = dVel;
                    tempContact.primary = ball_;
                    tempContact.secondary = wall_;
                    contacts.addElement(tempContact); 
                    if(collisionType != 2)
                        collisionType = 1;
                }
                else if(planeDist < -2048)
                {
                    tempContact = new Body();
                    tempContact.normal = new Vec2(wall_.shape.left,wall_.shape.top);
                    tempContact.relativeVelocity = dVel;
                    tempContact.primary = ball_;
                    tempContact.secondary = wall_;
                    contacts.addElement(tempContact);
                    collisionType = 2;
                }                   
            }
        }
        
        return collisionType;
    }
    
    private boolean dropsInCup(Transform ball)
    {
        int distance;
        int speed;
        int maxSpeed;
        
        // The ball drops in the cup when its squared distance to the cup is under CUP_RANGE
        // and it is slow enough. The allowed speed falls to zero at that distance.
        workVec.setXY(ball.origin.x - course.cupPoint.x,ball.origin.y - course.cupPoint.y);
        // Distance and speed are both squared, so at half of CUP_RANGE the squared speed must stay
        // under half of CUP_SPEED. Beyond the range maxSpeed turns negative, but the distance test
        // already fails there.
        distance = workVec.lengthSquared();
        speed = ball.velocity.lengthSquared();
        
        /** Scale the maximum speed relative to the distance from the cup */ 
        maxSpeed = (65536 - FixedMath.divide(distance,CUP_RANGE));
                
        /** Close enough and slow enough: it drops */

        if(distance < CUP_RANGE && (speed < FixedMath.multiply(CUP_SPEED,maxSpeed)))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Resolves every contact from the last scan with a single velocity change for the current
     * ball. Each contact's impulse goes wholly to the non-static side or is split by mass. The
     * ball sums impulse, impulse squared, impulse-weighted normal and impulse-weighted relative
     * velocity. For one contact with unit normal n and impulse i, delta comes out as n·v, so the
     * velocity changes by i(n·v)n, a bounce scaled by 1 plus restitution.
     */
    private void applyImpulses()
    {
        Body tempContact;
        int impulse, normalSquared, delta;
        int i;

        if(contacts.size() == 0) return;
       
        balls[ballIndex].impulseSum = 0;
        balls[ballIndex].impulseSquares = 0;
        balls[ballIndex].normalSum.x = 0;
        balls[ballIndex].normalSum.y = 0;
        balls[ballIndex].velocitySum.x = 0;
        balls[ballIndex].velocitySum.y = 0;
            
        for(i = 0; i < contacts.size(); i++)
        {
            int denominator;
            int impulseA, impulseB;
                    
            tempContact = (Body)contacts.elementAt(i);
            // The impulse is -(1 + mean restitution). With the ball's 45875 and the probe's 26214
            // the mean is 36044, giving an impulse of -101580.
            denominator = ((tempContact.primary.restitution + tempContact.secondary.restitution) >> 1) + 65536;
            impulse = -denominator;
                    
            if((tempContact.primary.state & 1) != 0)
            {
                impulseA = 0;
                impulseB = impulse;
            }
            else if((tempContact.secondary.state & 1) != 0)
            {
                impulseA = impulse;
                impulseB = 0;
            }
            else
            {
                impulseA = FixedMath.divide(FixedMath.multiply(impulse,tempContact.secondary.mass),tempContact.primary.mass + tempContact.secondary.mass);
                impulseB = FixedMath.divide(FixedMath.multiply(impulse,tempContact.primary.mass),tempContact.primary.mass + tempContact.secondary.mass);
            }
                
            if((tempContact.primary.state & 1) == 0)
            {
                tempContact.primary.impulseSum += impulseA;
                tempContact.primary.impulseSquares += FixedMath.multiply(impulseA,impulseA);
                tempContact.primary.normalSum.x += FixedMath.multiply(tempContact.normal.x,impulseA);
                tempContact.primary.normalSum.y += FixedMath.multiply(tempContact.normal.y,impulseA);
                tempContact.primary.velocitySum.x += FixedMath.multiply(tempContact.relativeVelocity.x,impulseA);
                tempContact.primary.velocitySum.y += FixedMath.multiply(tempContact.relativeVelocity.y,impulseA);
            }
                    
            if((tempContact.secondary.state & 1) == 0)
            {
                tempContact.secondary.impulseSum += impulseB;
                tempContact.secondary.impulseSquares += FixedMath.multiply(impulseB,impulseB);
                tempContact.secondary.normalSum.x -= FixedMath.multiply(tempContact.normal.x,impulseB);
                tempContact.secondary.normalSum.y -= FixedMath.multiply(tempContact.normal.y,impulseB);
                tempContact.secondary.velocitySum.x -= FixedMath.multiply(tempContact.relativeVelocity.x,impulseB);
                tempContact.secondary.velocitySum.y -= FixedMath.multiply(tempContact.relativeVelocity.y,impulseB);
            }
        }
            
        normalSquared = FixedMath.multiply(balls[ballIndex].normalSum.x,balls[ballIndex].normalSum.x) + 
            FixedMath.multiply(balls[ballIndex].normalSum.y,balls[ballIndex].normalSum.y);
            
        // Skipped when the summed normals nearly cancel, as with matching contacts on opposite
        // walls, which keeps normalSquared away from a near-zero divisor.
        if(normalSquared > 1024)
        {
            delta = FixedMath.divide(FixedMath.multiply(FixedMath.divide(FixedMath.multiply(balls[ballIndex].normalSum.x,balls[ballIndex].velocitySum.x) +
                FixedMath.multiply(balls[ballIndex].velocitySum.y,balls[ballIndex].normalSum.y),balls[ballIndex].impulseSum),balls[ballIndex].impulseSquares),FixedMath.multiply(normalSquared,balls[ballIndex].impulseSum)); 
            workVec.setXY(FixedMath.multiply(delta,balls[ballIndex].normalSum.x),FixedMath.multiply(delta,balls[ballIndex].normalSum.y));
            nudge(balls[ballIndex],workVec);
        }          
    }
    
    /**
     * Adds an impulse to a non-static ball's velocity and marks it as moving, so integrate and
     * scanContacts act on it again.
     */
    private void nudge(Transform ball, Vec2 impulse)
    {
        if((ball.state & 1) != 0) return;

        ball.velocity.x += impulse.x;
        ball.velocity.y += impulse.y;
        ball.state |= 2;
    }
}
