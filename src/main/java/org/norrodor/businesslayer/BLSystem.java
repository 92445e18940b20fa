/*
 * Owns the business dictionary and builds, on demand, a separate session for the calling thread.
 * startup or setDictionary must store a dictionary before activateSessionInThread runs, since that
 * method reads every service definition from it. Each activation creates new sequence, lock and
 * connection objects by reflection from their configured class names. It configures them from the
 * definition parameters and hands the bundle to BLSession for the current thread.
 */
package org.norrodor.businesslayer;

import java.util.Iterator;

import org.norrodor.businesslayer.dictionary.BusinessDictionary;
import org.norrodor.businesslayer.dictionary.DefKernelBusinessConnection;
import org.norrodor.businesslayer.kernel.ThreadSessionState;
import org.norrodor.businesslayer.kernel.services.connection.KernelBusinessConnection;
import org.norrodor.businesslayer.kernel.services.connection.KernelBusinessConnections;
import org.norrodor.businesslayer.kernel.services.lock.KernelLock;
import org.norrodor.businesslayer.kernel.services.sequence.KernelSequence;
import org.norrodor.common.BeanUtil;
import org.norrodor.datalayer.DLSession;

/**
 * Definición del Sistema. Permite arrancar/detener el sistema y activar/desactivar las variables de SESIÓN en el hilo actual
 */
public class BLSystem {
  private BusinessDictionary _businessDictionary;

  public BLSystem() {
  }

  /**
   * Only startup and stop change this flag; setDictionary does not.
   */
  private boolean _initialized = false; //Si es TRUE, la BusinessLayer ha sido previamente inicializada

  /**
   * Synchronized with stop, so the dictionary reference and the flag are changed together.
   */
  public synchronized void startup(BusinessDictionary pBusinessDictionary) {
    _businessDictionary = pBusinessDictionary;

    DLSession.getLogger().debug("La BusinessLayer ha arrancado");

    _initialized = true;
  }

  public synchronized void stop() {
    _businessDictionary = null;

    System.gc();

    DLSession.getLogger().debug("La BusinessLayer ha sido detenida");

    _initialized = false;
  }

  public boolean isInitialized() {
    return (_initialized);
  }

  /**
   * Affects only sessions activated afterwards; threads already active keep the dictionary
   * reference stored in their own state.
   */
  public void setDictionary(BusinessDictionary pBusinessDictionary) {
    _businessDictionary = pBusinessDictionary;
  }

  public void activateSessionInThread() {
    try {
      //Crear las variables de sesión
      ThreadSessionState threadSessionState = new ThreadSessionState();

      //Crear la secuencia
      KernelSequence kernelSequence = (KernelSequence) Class.forName(_businessDictionary.getDefSequence().getFQCN()).newInstance();
      BeanUtil.loadBeanPrimitivePropertiesFromMap(_businessDictionary.getDefSequence().getParameters(), kernelSequence);
      // init runs after the parameters are loaded, so the sequence starts with its configured
      // properties. The lock below gets no init call.
      kernelSequence.init();
      Sequence sequence = new Sequence(kernelSequence);

      //Crear el sistema de bloqueo
      KernelLock kernelLock = (KernelLock) Class.forName(_businessDictionary.getDefLock().getFQCN()).newInstance();
      BeanUtil.loadBeanPrimitivePropertiesFromMap(_businessDictionary.getDefLock().getParameters(), kernelLock);
      Lock lock = new Lock(kernelLock);

      //Crear las conexiones
      KernelBusinessConnections kernelBusinessConnections = new KernelBusinessConnections();
      // Every defined connection is registered under its name. The dictionary's default connection
      // name is used later for commands that name none.
      Iterator it = _businessDictionary.getDefKernelBusinessConnections().values().iterator();
      while (it.hasNext()) {
        DefKernelBusinessConnection defKernelBusinessConnection = (DefKernelBusinessConnection) it.next();
        KernelBusinessConnection kernelBusinessConnection = (KernelBusinessConnection) Class.forName(defKernelBusinessConnection.getFQCN()).newInstance();
        BeanUtil.loadBeanPrimitivePropertiesFromMap(defKernelBusinessConnection.getParameters(), kernelBusinessConnection);
        kernelBusinessConnections.addKernelBusinessConnection(defKernelBusinessConnection.getName(), kernelBusinessConnection);
      }
      Connection connection = new Connection(kernelBusinessConnections, _businessDictionary.getDefKernelBusinessConnections().getDefaultConnectionName());

      //Asignar a las variables de sesión
      threadSessionState.setBusinessDictionary(_businessDictionary);
      threadSessionState.setLock(lock);
      threadSessionState.setSequence(sequence);
      threadSessionState.setConnection(connection);

      //Activar las variables de sesión
      BLSession.activate(threadSessionState);
    } catch (RuntimeException rex) {
      // Runtime exceptions pass through unchanged, so they are not wrapped twice. Checked
      // reflection errors such as ClassNotFoundException are wrapped in a RuntimeException.
      throw (rex);
    } catch (Exception ex) {
      throw (new RuntimeException(ex));
    }
  }

  public void deactivateSessionInThread() {
    BLSession.deactivate();
  }
}
