/*
 * Holds the car specification tables, the player's saved progress and the help and credit texts
 * for a drag-racing game, plus helpers that turn those tables into values for each race. The
 * constructor restores progress from a record store through loadState and then builds the texts.
 * loadCarData must be called after currentCar is set, to copy that car's physics values into
 * instance fields. pickOpponents blends rows of opponentRpmRanges and reactionTimeRanges by random
 * fractions to set up the computer driver. addResultPoints folds a race outcome into the score,
 * which saveState writes back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RaceState {
    /**
     * Every per-car table in this class has six rows indexed by the same car number, so a new car
     * needs a row in each of them at the same position.
     */
    static final String[] carNames = {
        "1932 Ford", 
        "1970 Cuda",
        "Tom Hale Pro-Stock", "Ray Norton Pro-Mod", "Lee Bramwell Funny Car",
        "Examplecorp Dragster Top-fuel"
    };
    static final String[] carDescriptions = {
        "1932 Ford: A Famed Classic!",
        "1970 Cuda: Stompin' Stock!",
        "Tom Hale: Pro-Stock", "Ray Norton: Pro-Mod",
        "Lee Bramwell: Funny Car",
        "Examplecorp Dragster: Top-fuel"
    };
    /**
     * These are fixed-point values; getRaceDistance's 402336000 for 402.336 metres shows a scale
     * of 1000000 = 1, so 1400000000 here reads as 1400.
     */
    static final long[] carMasses = {
        1400000000L, 1350000000L,
        1082000000L, 1182000000L, 1000000000L, 800000000L
    };
    static final long[] carDragCoefficients = {
      380000L, 330000L,
      330000L, 330000L, 320000L, 310000L
    };  
	  static final long[] carFrontalAreas = {
      1672200L, 1858000L,
      1579300L, 1672200L, 1579300L, 1579300L
    };  
    /**
     * Each count must match the number of real entries in the same row of torqueCurveRpms and
     * torqueCurveTorques; for example car 3 uses all five slots and car 0 only three.
     */
    static final short[] carTorquePointCounts = { 3, 3,
       4, 5,
       4,
       4 };
    /**
     * Each row holds carTorquePointCounts[car] rpm points of the torque curve, followed by -1 for
     * unused slots; torqueCurveTorques holds the torque at each point.
     */
    static final long[][] torqueCurveRpms = {
      { (long)1e9, (long)5e9, (long)10e9, -1L, -1L },
      { (long)1e9, (long)5e9, (long)11e9, -1L, -1L },
      { (long)1e9, (long)5.5e9, (long)11e9, (long)12e9, -1L },
      { (long)1e9, (long)3.5e9, (long)5.5e9, (long)11e9, (long)12e9 },
      { (long)1e9, (long)5.5e9, (long)11e9, (long)12e9, -1L },
      { (long)1e9, (long)5.5e9, (long)11e9, (long)12e9, -1L }
    };  
    /**
     * Each curve ends with 0 torque in its last real slot, which pairs with the highest rpm in the
     * matching torqueCurveRpms row.
     */
    static final long[][] torqueCurveTorques =   {
      {  509000000L,  584000000L, 0L, -1L, -1L },    // 1932 Ford
      {  540000000L,  630000000L, 0L, -1L, -1L },        // 1970 Cuda
    	{ 1085000000L, 1808000000L, 362000000L, 0L, -1L }, // PRO_STOCK
    	{ 2100000000L, 1900000000L, 2000000000L, 600000000L, 0L },  // PRO_MOD
    	{ 1492000000L, 2445000000L, 1160000000L, 0L, -1L }, // FUNNY_CAR
    	{ 2196000000L, 3661000000L, 1763000000L, 0L, -1L }  // TOP_FUEL
    };
    
    static final short[] carTireGrips = {
      3, 3, 3, 3, 3, 3
    };
    
    /**
     * Each car has three real gears, highest ratio first, and -1000000 fills the unused slots.
     */
    static final long[][] carGearRatios = {
      { 4000000L, 2000000L, 1000000L, -1000000L, -1000000L },
      { 4000000L, 2000000L, 1000000L, -1000000L, -1000000L },
      { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
      { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
      { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
      { 1500000L, 1000000L, 500000L, -1000000L, -1000000L }
    };
    
    static final long[] carDriveEfficiencies = {
    	900000L, 900000L, 900000L, 900000L, 900000L, 900000L
    };

    /**
     * Rows follow car numbers; addResultPoints reads column 0 or 2 for a win, the next column for
     * a loss, and averages the pair for a tie.
     */
    static final int[][] pointTable = {
	  //  classic          pro
	  //  win   loss       win   loss
	  { 5,   1,    10,    2    },
	  { 10,  2,    20,   4     },
	  { 30,   6,    80,  16     },
	  { 100,  20,   400, 80     },
	  { 400,  80,   1600, 320   },
	  { 2000,  400, 10000, 2000 }
    };
    
    Image backgroundImage;
    Image carImage;
    Image trackImage;  
    int opponentIndex;
    int playerIndex;
    int lastOpponent;
    int lastPlayer;
    
    /**
     * One row per car; pickOpponents pairs columns per level: 0/2 and 1/3 for level 0, 4/6 and 5/7
     * for level 1, 8/10 and 9/11 for level 2. The values are whole numbers that blendValue
     * converts to fixed point.
     */
    static final int[][] opponentRpmRanges = { 
    { 3500, 4000, 5750, 5000, 5750, 5000, 5500, 7000, 5500, 7000, 7250, 7000 },
    { 5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7500, 8000 },
    { 5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7750, 7750 },
    { 5500, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 8000, 8000 },
    { 5250, 4000, 6000, 6000, 6000, 6000, 7500, 8000, 7500, 8000, 8750, 9250 },
    { 4500, 4500, 6000, 6000, 6000, 6000, 8250, 8750, 8250, 8750, 9000, 10000 }
    };

    long[] opponentRpms;
    long opponentReactionTime;
    /**
     * Pairs for levels 0, 1 and 2 sit at indexes 0–1, 2–3 and 4–5. They are already in fixed
     * point, so they are blended without conversion, and the smaller value of each pair gets
     * weight x.
     */
    long[] reactionTimeRanges = { 500000L,  100000L,  200000L,  50000L,  50000L,  0L  };

    int currentCar;
    int score;
    int wins; // total # of wins
    int losses;  // total # of losses
    int ties;  // total # of ties
    String playerName, opponentName;
    int raceClass;
    int distanceMode; // 0=quarter mile, 1=eighth mile
    int difficultyLevel;  // 0=easy, 1=med, 2=hard
    String tipsText; // how to play, plus website
    String creditsText; // credits plus about text
    String aboutText;

    long mass;
    long dragCoefficient;
    long frontalArea;
    long dragArea; 
    long driveEfficiency;
    short torquePointCount;
    long[] torqueRpms;
    long[] torques;
    short tireGrip;
    long[] gearRatios;
    DragSmall game;
    
    public RaceState( DragSmall _game ) {
        // game is assigned before loadState because loading reads game.phoneID and may set it.
        game = _game;
        opponentReactionTime = 0L;
        opponentRpms = new long[2];
        loadState();
        backgroundImage = null;
        carImage = null;
        trackImage = null;
        opponentIndex = playerIndex = -1;
        lastOpponent = lastPlayer = -1;
        initText();        
    }  
    
    /**
     * Copies the row for currentCar, so call it again after currentCar changes. torqueRpms,
     * torques and gearRatios are the shared static rows, not copies, so writing into them changes
     * the tables.
     */
    void loadCarData() {
        int n = currentCar;
        mass = carMasses[n];
        dragCoefficient = carDragCoefficients[n];
        frontalArea = carFrontalAreas[n];
        // The product is worked out once per car; with the 1000000 scale, car 0 gives 0.38 ×
        // 1.6722 ≈ 0.6354.
        dragArea = FixedMath.mul( dragCoefficient, frontalArea );
        torquePointCount = carTorquePointCounts[n];
        torqueRpms = torqueCurveRpms[n];
        torques = torqueCurveTorques[n];
        driveEfficiency = carDriveEfficiencies[n];
        tireGrip = carTireGrips[n];
        gearRatios = carGearRatios[n];
    }  

    long getRaceDistance() {
        // quarter mile or eighth mile in metres, fixed point
        return distanceMode == 0 ? 402336000L : 201168000L;
    }   
    
    /** Adds to the score and to the total wins, losses or ties. */
    void addResultPoints( int result ) { // result: 0=win, 1=lose, 2=tie
      int pointsAdded;
      int idx = 0;
      // Pro class reads columns 2 and 3 of pointTable; any other raceClass reads columns 0 and 1.
      if (raceClass == 1) // pro class
      idx = 2;
      System.out.println( "In saveResultPoints: idx and currentCarIndex = "+idx+", "+currentCar );
      if( result == 0 ) {
        pointsAdded = pointTable[currentCar][idx];
        wins++;
      }  
      else if( result == 1 ) {
        pointsAdded = pointTable[currentCar][idx+1];
        losses++;
      }  
      else {
        // Integer division rounds down; for example car 0 in classic gives (5 + 1) / 2 = 3 points.
        pointsAdded = (pointTable[currentCar][idx] + pointTable[currentCar][idx+1]) / 2;
        ties++;
      }  
      // Only the in-memory totals change here; saveState must run to keep them.
      score += pointsAdded;
    }

    /* Returns s with the first occurrence of find replaced */
    static String replaceFirst(String s, String find, String replace) {
        if (s == null || find == null) {
            return s;
        }
  
        // Find string index
        int index = s.indexOf(find);

        if (index < 0) {
            // Return if 'find' is not found
            return s;
        }

        String split[] = new String[2];
        split[0] = s.substring(0, index);

        if (split[0] == null) {
            split[0] = "";
        }

        split[1] = s.substring(index + find.length());

        if (split[1] == null) {
            split[1] = "";
        }

        return split[0] + replace + split[1];
    }
   
   void pickOpponents() {
        System.out.println( "current difficultyLevel is "+difficultyLevel );
        // Uses currentCar's rows, so currentCar must be set first; each of the three blended
        // values gets its own random fraction.
        int car = getCurrentCar();
        long l1 = FixedMath.randomFraction();
        long l2 = FixedMath.randomFraction();
        long l3 = FixedMath.randomFraction();

        // a roll may raise the opponent above the chosen difficulty level
        int roll = FixedMath.randomInt(10);
        int level = difficultyLevel;
        // With difficultyLevel 0, a roll of 7 or 8 gives level 1 and 9 or more gives level 2. At
        // level 1, a roll of 7 or more gives level 2. Level 2 and any other value stay unchanged.
        if (difficultyLevel == 0) {
            if (roll >= 7)
            level = 1;
            if (roll >= 9)
            level = 2;
        }  
        else if (difficultyLevel == 1) {
            if (roll >= 7)
            level = 2;
        }  
    
        // A level outside 0 to 2 matches no case and leaves the previous opponent values in place.
        switch( level ) {
            case 0:
                opponentRpms[0] = blendValue( opponentRpmRanges[car][0], opponentRpmRanges[car][2], l1, true ); 
                opponentRpms[1] = blendValue( opponentRpmRanges[car][1], opponentRpmRanges[car][3], l2, true ); 
                // For example, x = 300000 gives 0.3 × 100000 + 0.7 × 500000 = 380000.
                opponentReactionTime = blendValue( reactionTimeRanges[1], reactionTimeRanges[0], l3, false );
                break;
            case 1:
                opponentRpms[0] = blendValue( opponentRpmRanges[car][4], opponentRpmRanges[car][6], l1, true ); 
                opponentRpms[1] = blendValue( opponentRpmRanges[car][5], opponentRpmRanges[car][7], l2, true ); 
                opponentReactionTime = blendValue( reactionTimeRanges[3], reactionTimeRanges[2], l3, false );
                break;
            case 2:
                opponentRpms[0] = blendValue( opponentRpmRanges[car][8], opponentRpmRanges[car][10], l1, true ); 
                opponentRpms[1] = blendValue( opponentRpmRanges[car][9], opponentRpmRanges[car][11], l2, true ); 
                opponentReactionTime = blendValue( reactionTimeRanges[5], reactionTimeRanges[4], l3, false );
                break;
        }
   }   

   /**
    * x is a fraction with 1000000 = 1; vlo gets weight x and vhi weight 1-x. E.g. x = 300000
    * leaves ratio 700000. With conv, whole-number inputs go through FixedMath.toFixed first;
    * reactionTimeRanges are passed unconverted.
    */
   private long blendValue( long vlo, long vhi, long x, boolean conv ) {
 
    System.out.println("In getBlendedValue, vlo, vhi, x, and convert = ");
    System.out.println("  "+vlo+", "+vhi+", "+x+", "+conv);

     long ratio = 1000000L-x;  // x+ratio = 1
     if( conv ) {
        vlo = FixedMath.toFixed(vlo);
        vhi = FixedMath.toFixed(vhi);
     }
     long ret = FixedMath.mul(x,vlo) + FixedMath.mul(ratio,vhi);
     return ret;
   }

    private int getCurrentCar() {
        return currentCar;
    }
    
    // persistence of game state
    
    void loadState() { // player/scoring state
      RecordStore rs = null;
      try {
        // The store is opened with create set to true, so a first run gets an empty store and
        // takes the defaults branch.
        rs = RecordStore.openRecordStore("ihrasm_stateprefs", true);
        if( rs.getNumRecords() <= 0 ) { // no record, so create it
            currentCar = 0; 
            raceClass = 0;
            distanceMode = 0; // quarter mile
            difficultyLevel = 1; // medium
            score = 0;
            wins = 0;
            losses = 0;
            ties = 0;
            playerName = "YOU";
            opponentName = "SPEEDY";
            // writeUTF throws on a null string, so phoneID must be non-null before serialize runs.
            if( game.phoneID == null )
              game.phoneID = "";
            byte[] b = serialize();
            rs.addRecord(b, 0, b.length);
        }
        else {
            // Record IDs start at 1 and this code adds a record only when the store is empty, so
            // record 1 holds the whole state.
            byte[] b = rs.getRecord(1); 
            deserialize( b );
        }
      } catch (Exception e) { 
      } finally { 
        try { if( rs != null ) rs.closeRecordStore(); }
        catch (Exception ignore) {}
      }
    }   

    void saveState() {
      RecordStore rs = null;
      try {
        // The store is opened without create, so this depends on loadState having created it; if
        // the store is missing, the exception is swallowed and nothing is written.
        rs = RecordStore.openRecordStore("ihrasm_stateprefs", false );
        byte[] b = serialize();
        // Overwrites record 1 in place rather than adding a new record.
        rs.setRecord(1, b, 0, b.length );
      } catch (Exception e) { 
      } finally { 
        try { if( rs != null ) rs.closeRecordStore(); }
        catch (Exception ignore) {}
      }
    }   

    byte[] serialize() {
      byte[] b = null;
      try { 
        ByteArrayOutputStream bs = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bs);
        // The field order must match deserialize exactly: eight ints, then three UTF strings.
        dos.writeInt( currentCar );
        dos.writeInt( raceClass );
        dos.writeInt( distanceMode );
        dos.writeInt( difficultyLevel );
        dos.writeInt( score );
    
        dos.writeInt( wins );
        dos.writeInt( losses );
        dos.writeInt( ties );

        dos.writeUTF( playerName );
        dos.writeUTF( opponentName );
        dos.writeUTF( game.phoneID );
        dos.flush();
        dos.close();
        b = bs.toByteArray();
      }
      catch (Exception e) { 
        // Returns null if any write fails.
        return null;
      }
      return b;
    }   
    
    void deserialize( byte[] b ) {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
        currentCar = in.readInt(); 
        raceClass = in.readInt();
        distanceMode = in.readInt();
        difficultyLevel = in.readInt();

        score = in.readInt();
        wins = in.readInt();
        losses = in.readInt();
        ties = in.readInt();

        playerName = in.readUTF();
        opponentName = in.readUTF();
        // The stored phone ID is always read, but it is copied into the game only when
        // game.phoneID is null or empty, so a value already set at runtime wins.
        String temp = in.readUTF();
        if( game.phoneID == null || game.phoneID.length() == 0 )
          game.phoneID = temp;
      } catch (Exception e) { 
      }
    }   

    String getCarDescription( int carId ) {
        // carId must lie between 0 and 5, the bounds of carDescriptions.
        return carDescriptions[carId];
    }
  
    String getScoreSummary() { // wins, losses, ties, score
        // Builds four lines with no newline after the last one.
        String rtn = "Score: "+score+"\n";
        rtn += "Wins: "+wins+"\n";
        rtn += "Losses: "+losses+"\n";
        rtn += "Ties: "+ties;
        return rtn;
    }  

  void initText() {
      StringBuffer credits = new StringBuffer(450);
      StringBuffer copyright = new StringBuffer(250);
      credits.append("Sample Speedway Drag Racing, MicroJava version\n");
      credits.append("Game Design and Programming: Alex Carter\n");
      credits.append("Art: Sam Porter\n");
      credits.append("Technical Director: Jordan Blake\n");
      
      copyright.append("(c)2003 Northwind Studios, a Examplecorp Holdings company. ");
      copyright.append("Northwind is a registered trademark of Examplecorp Holdings. ");
      copyright.append("Sample Speedway is a registered trademark of Sample Speedway League Ltd. ");
      copyright.append("All rights reserved.\n");
      aboutText = copyright.toString();
      
      // creditsText ends with aboutText, so aboutText must be built first.
      credits.append( aboutText );
      creditsText = credits.toString();
      
      // Both buffers are dropped and a collection is requested once the two strings exist.
      credits = copyright = null;
      System.gc();
  
      tipsText = "When the racing screen is first displayed, the game is waiting for you to start ";
      tipsText += "burnout and staging. Press and hold the UP arrow key (or 2 key) to start burnout. ";
      tipsText += "The time you hold this key will have an effect on how warmed up your car is and ";
      tipsText += "how well it will perform. The optimal time to hold this key down is somewhere "; 
      tipsText += "between 1 and 2 seconds. Once you release the key, the car wil stage (line up "; 
      tipsText += "at the start line) automatically. "; 
      tipsText += "When the green light on the Christmas tree lights up, press the UP arrow key to accelerate. ";
      tipsText += "You only need to press this key once. Press the green SEND key (or 5 key) to shift gears, ";
      tipsText += "from 1st through 3rd. When you cross the finish line, hit the send key again to deploy your chute. ";
      tipsText += "During the race, you must steer left and right with the 4 and 6 keys. If you veer into the "; 
      tipsText += "other lane, you are disqualified. If you veer into the wall on the left, you will crash.\n";
      tipsText += "Visit our website at www.dragracing.example. This site has more help, tactical hints, a FAQ, ";
      tipsText += "and goodies for the Sample Speedway Drag Racing fan.";
  }  

}
