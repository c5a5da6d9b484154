// Stand-in for the publisher's ngame.midlet.RegisteredMIDlet, which no registry serves: the
// MIDlet base class that names the application and hands startApp on to startRegisteredApp.
package ngame.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class RegisteredMIDlet extends MIDlet {
  protected String appName;

  public abstract void startRegisteredApp();

  protected void startApp() {
    startRegisteredApp();
  }
}
