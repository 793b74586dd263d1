import processing.core.PApplet;

public class accretion_disk extends PApplet {

float arot;  // the angle of rotation around the y-axis of the vortex

int maxpennies = 150;
int npennies;
float[][] pennies;
int maxacc = 150;
int naccreted = 0;
float[] accreta;
boolean mouseHeld;
float stepsize;

int ballsize = 5;

int nsides = 16;
int nlevels = 25;
int lastTime = 0;

float[] level; // radius of each level of the cone

// the following are flags for what to draw
boolean IncludeCone = true;
boolean IncludeWalls = false;
boolean IncludeFlats = false;
boolean UseColor = false;
boolean UseLight = false;
boolean UseWireFrame = true;
boolean RotateFunnel = false;

public void settings() {
    size(400,400, P3D);
  }

public void setup() {
    arot = 0;
    npennies = 0;
    pennies = new float[2][maxpennies];
    naccreted = 0;
    accreta = new float[maxacc];
    mouseHeld = false;

    // angular step per frame
    stepsize = 0.03141593f;

    level = new float[nlevels];
    for (int i = 0; i < nlevels; i++) 
      level[i] = (nlevels - i) * (nlevels - i) * 180.0f / (nlevels * nlevels);

    colorMode(RGB, 1.0f);
  }

  public void draw() {
    int mT = millis(); // get the current time in milliseconds
    if (mT > lastTime + 50) { // redraw at most every 50 ms

      // drawings commands
      background(0);
      
      // lights if using them
      if (UseLight) { lights(); }
      
      // slide bar
      noFill();
      stroke(0.4f, 0.4f, 0.4f);
      rect(width/2 - level[0], 9 * height/10, 2.0f * level[0], 2.0f);

      // ball slider
      noFill();
      stroke(0.4f, 0.4f, 0.4f);
      rect(mouseX - ballsize / 4, 9 * height/10 - 2 * ballsize, ballsize/2, 3*ballsize);
      triangle(mouseX, 9 * height/10 - 3 * ballsize, mouseX-ballsize, 9 * height/10 - 2 * ballsize, mouseX + ballsize, 9 * height/10 - 2 * ballsize);
      noStroke();
      fill(1.0f, 0.0f, 1.0f);
      ellipse(mouseX, 9 * height/10, 2*ballsize, 2*ballsize);


      // off-on box
      noFill();
      stroke(0.4f, 0.4f, 0.4f);
      rect(width/40, height/40, width/20, height/20);
      line(width/40, height/40, 3*width/40, 3*height/40);
      line(3*width/40, height/40, width/40, 3*height/40);


      translate(width/2, height/2);
      // Tilts the funnel with the mouse height: mouseY 0 gives no tilt and mouseY at the bottom
      // gives -PI/2.
      rotateY(PI/2.0f);
      rotateZ(map(mouseY, 0.0f, height, 0.0f, -PI/2.0f));
      noStroke();
      fill(255.0f,255.0f,255.0f);
   
      // to center the cones lower the drawing of the cones
      translate(0.0f, -40.0f, 0.0f);

      // rotate the cone
      arot = arot + stepsize;

      // rotating vortex, each level at its own speed
      if (RotateFunnel) {
        // Draws only the bands 0-1, 2-3, … 22-23 and leaves the bands between them open. The last
        // call closes the tip from level[24] down to radius 0.
        for (int i = 0; i < nlevels-1; i+=2) { 
          // Each band spins by mySpeed of its outer radius, so inner bands turn faster. At
          // level[0] = 180 the factor is 2000/2415, about 0.83.
          drawCylinder(level[i], level[i+1], arot * mySpeed(level[i]));
        }
        drawCylinder(level[nlevels-1], 0.0f, arot * mySpeed(level[nlevels-1]));
      } else { // static vortex
        for (int i = 0; i < nlevels-1; i+=2) { 
          drawCylinder(level[i], level[i+1], PI / nsides);
        }
        drawCylinder(level[nlevels-1], 0.0f, PI / nsides);
      }

      int i = 0;
      // draw all the pennies
      for (i = 0; i < npennies; i++) {
        // pennies[0] holds the radius and pennies[1] the angle. The angle grows by
        // stepsize*mySpeed(r), about 0.063 rad per frame at r = 100, and is wrapped back into the
        // 0..2PI range.
        pushMatrix();
          drawPenny(i);
        popMatrix();
        // move the penny
        pennies[1][i] = pennies[1][i] + (stepsize* mySpeed(pennies[0][i]));
        // if the penny is past 2 x Pi (full circle), subtract 2 x Pi
        while (pennies[1][i] > TWO_PI)
          pennies[1][i] -= TWO_PI;
      }
      // Every accreted ball falls 0.5 per drawn frame, so balls keep their order and index 0 is
      // always the lowest.
      for (i = 0; i < naccreted; i++) {
        pushMatrix();
          drawAccreta(i);
        popMatrix();
        // let the accreted ball fall
        accreta[i] = accreta[i] + .5f;
      }      

      // if mouse is pressed, then draw a penny
      if ((mousePressed)&&(!mouseHeld)&&(npennies < maxpennies))  {
        // Mapping onto the same range leaves the value unchanged, so the radius is simply the
        // horizontal distance from the centre.
        pennies[0][npennies] = map(abs(mouseX - width/2),0.0f, level[0],0.0f, level[0]);
        if (mouseX > width/2) {
          pennies[1][npennies] = PI/2.0f;
        } else {
          pennies[1][npennies] = -PI/2.0f + TWO_PI;
        }
          
        println(mouseX + " " + mouseY + " = " + pennies[0][npennies] + " " + pennies[1][npennies]);
        pushMatrix();
          drawPenny(npennies,10);
        popMatrix();
        
        npennies++;
        sortPennies();
        
        
        // The click has already added a penny before the reset box is checked, and the reset then
        // clears it along with everything else.
        if ((mouseX > width/40)&&(mouseY > height/40)&&(mouseX < 3*width/40)&&(mouseY < 3*height/40)) {
          npennies = 0;
          naccreted = 0;
        } 
      }      

      // Remembers the button state so that a held press adds only one penny.
      if (mousePressed) {
        mouseHeld = true;
      } else {
        mouseHeld = false;
      }

      // detect collisions between pennies
      detectCollisions();

      // lastTime changes only on drawn frames, which caps the sketch at about 20 steps per second.
      lastTime = mT;
    }
  }


  public float myCurve(float x) {
    return (height/3 - 10 * sqrt(x));
  }

  public float mySpeed(float x) {
    return 2000 / sqrt(x * x * x);
  }

  public void drawAccreta(int i) {
    translate(0.0f, accreta[i], 0.0f);
    fill(1.0f,1.0f,0.0f);
    noStroke();
    sphere(5.0f);
  }

  public void drawPenny(int i) {
    translate(pennies[0][i] * cos(pennies[1][i]), myCurve(pennies[0][i]), pennies[0][i] * sin(pennies[1][i]));      
    fill(1.0f,0.0f,1.0f);
    noStroke();
    sphere(5.0f);
  }

  public void drawPenny(int i, int radius) {
    translate(pennies[0][i] * cos(pennies[1][i]), myCurve(pennies[0][i]), pennies[0][i] * sin(pennies[1][i]));      
    fill(1.0f,0.0f,1.0f);
    noStroke();
    sphere(radius);
  }

  /**
   * Keeps pennies in descending radius, so the innermost penny is always last and can be removed
   * by decrementing npennies.
   */
  public void sortPennies() {
    if (npennies <= 0) return;

    float tempr, tempa;
    boolean sorted = false;

    while (sorted == false) {
      sorted = true;
      for (int i = 0; i < npennies - 1; i++) {
        if (pennies[0][i] < pennies[0][i+1]) {
          tempr = pennies[0][i];
          pennies[0][i] = pennies[0][i+1];
          pennies[0][i+1] = tempr;
          tempa = pennies[1][i];
          pennies[1][i] = pennies[1][i+1];
          pennies[1][i+1] = tempa;
          sorted = false;
        }
      }
    }

    // pennies accreted
    if (npennies > 0) 
      while (pennies[0][npennies-1] <= 0.0f) {
        npennies--;
        accreta[naccreted] = myCurve(0.0f);
        naccreted++;
        // Once the count reaches maxacc it drops back to 100, and later balls overwrite slots from
        // 100 on.
        if (naccreted >= maxacc) naccreted = 100;
        println("accreted! to " + naccreted + " " + accreta[naccreted]);
        if (npennies <= 0) break;
      }
    
      // pennies fell off 
      if (naccreted > 0)
        while (accreta[0] > 500.0f && naccreted > 0) {
          // A ball starts at myCurve(0), which is 133 for height 400. It reaches 500 after about
          // 734 frames, roughly 37 s, and is then shifted out from the front.
          naccreted--;
          println("fell off bottom");
          for (int i = 0; i < naccreted; i++) {
            accreta[i] = accreta[i+1];

          }
        }
  }


  public void drawCylinder(float topRadius, float botRadius, float dy, int sides, float base, float angle) {
    float angleIncrement = TWO_PI / sides;
    beginShape(TRIANGLE_STRIP);
    // Runs sides+1 times so the strip repeats its first vertex pair and closes the ring.
    for (int i = 0; i < sides + 1; i++) {
      vertex(topRadius*cos(angle), base, topRadius*sin(angle));
      vertex(botRadius*cos(angle), base+dy, botRadius*sin(angle));
      angle += angleIncrement;
    }
    endShape();  
  }

  // draws a cylinder in terms of radial distances
  // allows color "streaks" and different types of lines
  // stretched into simple cone by set parameters
  public void drawCylinder(float topRadius, float botRadius, float angle) {

    int sides = nsides;

    float angleIncrementFull = TWO_PI / sides;

    // Y off-set and dy change
    float base = myCurve(topRadius);
    // botRadius is the smaller radius, so myCurve gives it the larger y. dy is therefore positive,
    // and y points down the screen.
    float dy = myCurve(botRadius) - myCurve(topRadius);

    float h = base;
    float lastH = base + dy;

    // draw cake layers of triangles
    
    // fill up states
    if (UseWireFrame) {
      stroke(0.4f, 0.4f, 0.4f);
      noFill();
    } 


    // wireframe cone
    if (IncludeCone) {
      beginShape(TRIANGLE_STRIP);
      for (int i = 0; i < sides+1; i++) {
        // i%3 cycles the grey through 0.4, 0.6 and 0.8 to make streaks.
        if (UseColor) {fill(0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f);}
        vertex(topRadius*cos(angle), h, topRadius*sin(angle));
        vertex(botRadius*cos(angle), lastH, botRadius*sin(angle));
        angle += angleIncrementFull;
      }
      endShape();
    }
    
    // cylindrical walls
    if (IncludeWalls) {
      beginShape(TRIANGLE_STRIP);
      h = myCurve(topRadius);
      lastH = myCurve(botRadius) - myCurve(topRadius);
      for (int i = 0; i < sides+1; i++) {
        if (UseColor) {fill(0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f);}
        vertex(level[0]*cos(angle), h, level[0]*sin(angle));
        vertex(level[0]*cos(angle), h + lastH, level[0]*sin(angle));
        angle += angleIncrementFull;
      }
      endShape();
    }
    
    // flat rings out to the outer radius
    if (IncludeFlats) {
      beginShape(TRIANGLE_STRIP);
      h = myCurve(topRadius);
      lastH = myCurve(botRadius) - myCurve(topRadius);
      for (int i = 0; i < sides+1; i++) {
        if (UseColor) {fill(0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f, 0.2f * (i % 3) + 0.4f);}
        vertex(topRadius*cos(angle), h, topRadius*sin(angle));
        vertex(level[0]*cos(angle), h, level[0]*sin(angle));
        angle += angleIncrementFull;
      }
      endShape();
    }

  }

  // this function checks neighbouring pennies for collisions
  public void detectCollisions() {
    // each penny against the next few in sorted order
    for (int i = 0; i < npennies - 1; i++) {
      // Because the pennies are sorted by radius, only the next five neighbours are tested.
      for (int j = i + 1; j < i + 6; j++) {
        if (j <= npennies - 1) {
            // are they close in angle (either way round the circle) and in radius?
            float dangle = abs(pennies[1][i] - pennies[1][j]);
            if ((min(dangle, TWO_PI - dangle) * pennies[0][i]  < 10) && (abs(pennies[0][i] - pennies[0][j]) < 10)) { 
                pushMatrix();
                  translate(pennies[0][i] * cos(pennies[1][i]), myCurve(pennies[0][i]), pennies[0][i] * sin(pennies[1][i]));      
                  fill(10.0f,1.0f,1.0f);
                  noStroke();
                  sphere(10.0f);
                popMatrix();
                // The push is 5..10 scaled by 1/sqrt(1+25/r), so at r = 25 it is about 3.5..7.1.
                // Penny i has the larger radius, so it moves out while penny j moves in.
                float push = (random(5.0f) + 5.0f) / sqrt(1.0f + pow(5.0f / sqrt(pennies[0][i]), 2.0f));
                pennies[0][i] += push;
                pennies[0][j] -= push;
                // Re-sorting restores the order after the push and removes any penny pushed to
                // radius 0 or below.
                sortPennies(); // very inefficient way to pop the two pennies into place
            } 
        }
      }
    }

  }

  public static void main(String args[]) {
    PApplet.main(new String[] { "--bgcolor=#c0c0c0", "accretion_disk" });
  }
}
