/**
 * One racer's car: the burnout, the launch, the engine through its gears, the drift across the
 * lane and the times at each mark. The car tables that RaceState.loadCarData copies drive it: the
 * mass in kg, the torque curve (rpm, N m) over torquePointCount points, the gear ratios (-1 for
 * no gear), the tyres' grip, the drive train's efficiency and the drag area. Distances are metres
 * and times seconds, all fixed point.
 */
public class CarModel {
  static final long WHEEL_RADIUS = 330000L;
  static final long FINAL_DRIVE = 3000000L;
  static final long RAD_PER_SEC_TO_RPM = 9549297L;
  static final long MPS_TO_MPH = 2236936L;
  static final long GRAVITY = 9810000L;
  static final long HALF_AIR_DENSITY = 600000L;
  static final long ROLLING_RESISTANCE = 15000L;
  static final long CHUTE_AREA = 3000000L;
  static final long SHIFT_TIME = 250000L;
  static final long FRAME_TIME = 115000L;

  /**
   * Split marks in metres, by their slot in splitTimes: 60 ft, 1/16, 1/8 and 1/4 mile, 1000 ft.
   * The slot after each holds the speed there.
   */
  static final int[] markSlots = { 0, 2, 4, 6, 10 };
  static final long[] markDistances = { 18288000L, 100584000L, 201168000L, 304800000L, 402336000L };

  RaceState game;

  /** 0 the distance rolled in the burnout, 2 the rolling speed, 4 the engine rpm. */
  long[] engineState;
  int driveMode;            // 0 idle or staged, 1 burnout, 2 racing
  long revLimit;
  long launchRpm;
  int gear;
  boolean greenLight;
  long reactionTime;
  long steering;
  long laneCenter;
  long totalTime;
  boolean finished;
  boolean retired;
  boolean[] statusFlags;    // 0 disqualified, 1 crashed
  long[] splitTimes;
  int chuteState;           // the chute: 0 packed, 1 opening, 2 open

  private long startDistance;
  private long distance;
  private long previousDistance;
  private long velocity;
  private long elapsed;
  private long shiftTimer;
  private long warmth;
  private long lateralPosition;
  private long driftRate;
  private int chuteOffset;
  private long[] driveRatios;
  private boolean slipping;

  public CarModel(RaceState game) {
    this.game = game;
  }

  /** Takes the current car's tables and puts the car back behind the line, engine idling. */
  void reset() {
    int gears = 0;
    while (gears < game.gearRatios.length && game.gearRatios[gears] > 0)
      gears++;
    driveRatios = new long[gears];
    for (int i = 0; i < gears; i++)
      driveRatios[i] = FixedMath.mul(game.gearRatios[i], FINAL_DRIVE);
    revLimit = game.torqueRpms[game.torquePointCount - 1];
    launchRpm = game.torqueRpms[1];
    engineState = new long[5];
    engineState[4] = game.torqueRpms[0];
    statusFlags = new boolean[2];
    splitTimes = new long[13];
    driveMode = 0;
    gear = 0;
    greenLight = false;
    reactionTime = 0;
    steering = 0;
    laneCenter = 0;
    totalTime = 0;
    finished = false;
    retired = false;
    chuteState = 0;
    chuteOffset = 0;
    startDistance = 0;
    distance = 0;
    previousDistance = 0;
    velocity = 0;
    elapsed = 0;
    shiftTimer = 0;
    lateralPosition = 0;
    // The car pulls one way or the other, a little harder in some races than in others.
    driftRate = 5000L + FixedMath.randomInt(5000);
    if (FixedMath.randomInt(2) == 0)
      driftRate = -driftRate;
    setRevDuration(0);
  }

  void setStartDistance(long metres) {
    startDistance = metres;
  }

  /** Metres from the start line, negative behind it. */
  long getPosition() {
    return engineState[0] - startDistance + distance;
  }

  long getRpm() {
    return engineState[4];
  }

  /** Miles per hour; in the burnout, the rolling speed that the canvas sets. */
  long getSpeed() {
    if (driveMode == 1)
      return engineState[2];
    return FixedMath.mul(velocity, MPS_TO_MPH);
  }

  /** While UP is held the engine climbs from idle to the rev limit in one second. */
  void rev(long heldMillis, int mode) {
    driveMode = mode;
    long idle = game.torqueRpms[0];
    engineState[4] = idle + (revLimit - idle) * Math.min(heldMillis, 1000L) / 1000L;
  }

  /**
   * The hold time warms the car: between 1 and 2 seconds it gives its whole power, a shorter
   * hold leaves it cold and a longer one overheats it, down to 85 percent.
   */
  void setRevDuration(long millis) {
    if (millis < 1000L)
      warmth = 850000L + 150L * millis;
    else if (millis <= 2000L)
      warmth = 1000000L;
    else
      warmth = Math.max(850000L, 1000000L - 75L * (millis - 2000L));
  }

  /** Staged: the driver holds the engine at the launch rpm. */
  void beginStaging() {
    driveMode = 0;
    engineState[2] = 0;
    engineState[4] = launchRpm;
  }

  /** Linear between the points of the torque curve, none past the last one. */
  long torqueAt(long rpm) {
    long[] rpms = game.torqueRpms;
    long[] torques = game.torques;
    if (rpm <= rpms[0])
      return torques[0];
    for (int i = 1; i < game.torquePointCount; i++) {
      if (rpm <= rpms[i])
        return torques[i - 1] + FixedMath.mul(torques[i] - torques[i - 1], FixedMath.div(rpm - rpms[i - 1], rpms[i] - rpms[i - 1]));
    }
    return 0;
  }

  /** Moves the car on by dt seconds. */
  void update(long dt) {
    driveMode = 2;
    long ratio = driveRatios[gear];
    long rpm = FixedMath.mul(FixedMath.div(velocity, WHEEL_RADIUS), FixedMath.mul(ratio, RAD_PER_SEC_TO_RPM));
    // The clutch slips until the wheels catch up with the engine.
    slipping = gear == 0 && rpm < launchRpm;
    if (slipping)
      rpm = launchRpm;
    if (rpm > revLimit)
      rpm = revLimit;
    engineState[4] = rpm;

    long force = 0;
    if (shiftTimer > 0) {
      shiftTimer -= dt;
    } else if (!finished) {
      force = FixedMath.div(FixedMath.mul(FixedMath.mul(torqueAt(rpm), ratio), game.driveEfficiency), WHEEL_RADIUS);
      long grip = FixedMath.mul(FixedMath.mul(FixedMath.fromInt(game.tireGrip), game.mass), GRAVITY);
      if (force > grip)
        force = grip;
      // A cold or overheated car loses drive and grip alike.
      force = FixedMath.mul(force, warmth);
    }
    long dragArea = game.dragArea;
    if (chuteState > 0) {
      dragArea += CHUTE_AREA;
      if (chuteState == 1 && ++chuteOffset > 3)
        chuteState = 2;
    }
    force -= FixedMath.mul(FixedMath.mul(HALF_AIR_DENSITY, dragArea), FixedMath.mul(velocity, velocity));
    force -= FixedMath.mul(FixedMath.mul(ROLLING_RESISTANCE, game.mass), GRAVITY);

    long previousVelocity = velocity;
    velocity += FixedMath.mul(FixedMath.div(force, game.mass), dt);
    if (velocity < 0)
      velocity = 0;
    previousDistance = distance;
    distance += FixedMath.mul(velocity, dt);
    elapsed += dt;
    lateralPosition += steering - driftRate;
    recordSplits(previousVelocity, dt);
  }

  /** Times and speeds at each mark passed in this step, found between the step's two ends. */
  private void recordSplits(long previousVelocity, long dt) {
    for (int i = 0; i < markSlots.length; i++) {
      int slot = markSlots[i];
      if (splitTimes[slot] == 0 && distance >= markDistances[i]) {
        long part = FixedMath.div(markDistances[i] - previousDistance, distance - previousDistance);
        splitTimes[slot] = elapsed - dt + FixedMath.mul(part, dt);
        splitTimes[slot + 1] = FixedMath.mul(previousVelocity + FixedMath.mul(part, velocity - previousVelocity), MPS_TO_MPH);
      }
    }
    long mph = FixedMath.mul(velocity, MPS_TO_MPH);
    long previousMph = FixedMath.mul(previousVelocity, MPS_TO_MPH);
    for (int slot = 8; slot <= 9; slot++) {
      long target = slot == 8 ? 60000000L : 100000000L;
      if (splitTimes[slot] == 0 && mph >= target)
        splitTimes[slot] = elapsed - dt + FixedMath.mul(FixedMath.div(target - previousMph, mph - previousMph), dt);
    }
  }

  /** Up a gear in the race; after the finish, FIRE lets the chute out. */
  void shiftGear() {
    if (finished) {
      if (chuteState == 0)
        chuteState = 1;
    } else if (gear < driveRatios.length - 1) {
      gear++;
      shiftTimer = SHIFT_TIME;
    }
  }

  int getChuteOffset() {
    return chuteOffset;
  }

  long getLateralPosition() {
    return lateralPosition;
  }

  void disqualify() {
    statusFlags[0] = true;
    retired = true;
  }

  void crash() {
    statusFlags[1] = true;
    retired = true;
  }

  boolean hasFinished() {
    return getPosition() >= game.getRaceDistance();
  }

  /** The time the line was crossed, taken back within the last step of frameInterval. */
  void finish(long frameInterval) {
    long past = FixedMath.div(distance - game.getRaceDistance(), distance - previousDistance);
    totalTime = elapsed - FixedMath.mul(past, frameInterval);
    retired = true;
  }

  /** The finish time (with the reaction time) and the reaction time go to the time slip. */
  void finalizeResults() {
    if (finished)
      splitTimes[game.distanceMode == 0 ? 10 : 4] = totalTime;
    splitTimes[12] = reactionTime;
  }

  /** The computer's whole race, driven as RaceState.pickOpponents says for the difficulty. */
  void simulateRace() {
    reset();
    game.pickOpponents();
    launchRpm = game.opponentRpms[0];
    long shiftRpm = game.opponentRpms[1];
    reactionTime = game.opponentReactionTime;
    setRevDuration(1500L);
    greenLight = true;
    while (!hasFinished()) {
      update(FRAME_TIME);
      if (!slipping && engineState[4] >= shiftRpm)
        shiftGear();
    }
    finished = true;
    finish(FRAME_TIME);
    totalTime += reactionTime;
    finalizeResults();
  }
}
