/*
 * MIDlet entry point. The constructor stores itself statically so that quit can end the app from
 * anywhere, and startApp creates the tank canvas once and keeps it on later calls.
 */
package weltadex;

import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {

    private FishTankCanvas canvas;

    static Start instance;
    public Start(){
        super();
        instance = this;
    }

    public void startApp() {

        if (canvas == null){
            canvas = new FishTankCanvas();
        }

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
    
    public static void quit(){
        instance.destroyApp(true);
        instance = null;
    }

}
