package cib.util;

/**
 * An object that tells its observers when it has changed, e.g. a component
 * of the drawing telling the observable set that holds it.
 */
public interface ObservableObject {

    /** Receives the change notifications of observable objects. */
    public interface Observer {
        /** The observed object has changed. */
        void wasChanged(ObservableObject o);
    }

    /**
     * Adds an observer.
     * @return true if the observer was not yet registered
     */
    boolean addObserver(Observer o);

    /**
     * Removes an observer.
     * @return true if the observer was registered
     */
    boolean removeObserver(Observer o);
}
