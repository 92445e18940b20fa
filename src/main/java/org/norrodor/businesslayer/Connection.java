/*
 * Routes SQL commands to one of several named kernel connections and runs them, returning either a
 * RecordSet or a PageableRecordSet. A command may start with a connection name in parentheses, as
 * in "(ventas) SELECT * FROM x". Every execute method uses getKernelBusinessConnection to pick the
 * connection from that prefix and getRealCommand to strip it before sending. All six execute
 * methods share one shape: reject a null or blank command, time the call, log the command and
 * elapsed seconds, and wrap any failure in a RuntimeException carrying the command and its
 * parameters.
 */
package org.norrodor.businesslayer;

import org.norrodor.businesslayer.kernel.services.connection.KernelBusinessConnection;
import org.norrodor.businesslayer.kernel.services.connection.KernelBusinessConnections;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.PageableRecordSet;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

/**
 * Un objeto Connection mantiene la referencia a las diferentes conexiones a bases de datos que el usuario puede tener
 */
public final class Connection {

  /**
   * Connections keyed by name, filled by BLSystem when the session is activated.
   */
  KernelBusinessConnections _kernelBusinessConnections;
  /**
   * Name used when a command has no prefix or an empty one.
   */
  String _defaultConnection;

  Connection(KernelBusinessConnections pKernelBusinessConnections, String pdefaultConnection) {
    _kernelBusinessConnections = pKernelBusinessConnections;
    _defaultConnection = pdefaultConnection;
  }

  /**
   * Afterwards the map reference is null, so any later execute call fails inside its try block. It
   * is then rethrown as a RuntimeException carrying the command.
   */
  void close() {
    _kernelBusinessConnections = null;
  }

  public String getDefaultConnectionName() {
    return (_defaultConnection);
  }

  public RecordSet executeQuery(String pCommand) {
    RecordSet rst;
    long time;

    // The blank check runs before the try block, so it surfaces with its own message instead of
    // being wrapped with the command.
    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      rst = getKernelBusinessConnection(pCommand).executeQuery(getRealCommand(pCommand), null);
      // Elapsed time is logged in seconds; for example, 250 ms gives 0.25.
      DLSession.getLogger().debug("SQL=" + pCommand + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      // Any checked or runtime failure during routing or execution is wrapped with the command as
      // the message and the cause kept.
      throw (new RuntimeException(pCommand, ex));
    }

    return (rst);
  }

  public RecordSet executeQuery(String pCommand, Parameters parameters) {
    RecordSet rst;
    long time;

    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      rst = getKernelBusinessConnection(pCommand).executeQuery(getRealCommand(pCommand), parameters);
      DLSession.getLogger().debug("SQL=" + pCommand + " Parametros:" + parameters + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      throw (new RuntimeException(pCommand + " " + parameters, ex));
    }

    return (rst);
  }

  public RecordSet executeQuery(String pCommand, Object value, DataType pDataType) {
    RecordSet rst;
    long time;

    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      // The single value is wrapped in a Parameters object; the log line reads back its first
      // entry.
      Parameters parameters = new Parameters(value, pDataType);
      rst = getKernelBusinessConnection(pCommand).executeQuery(getRealCommand(pCommand), parameters);
      DLSession.getLogger().debug("SQL=" + pCommand + " Parametro:" + parameters.get(0).toString() + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      throw (new RuntimeException(pCommand + " Value=" + value + " DataType=" + pDataType, ex));
    }

    return (rst);
  }

  public PageableRecordSet executePageableQuery(String pCommand, int pPageSize) {
    PageableRecordSet rst;
    long time;

    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      // The page size is passed through unchanged. With no parameters, a null Parameters is sent,
      // as in the one-argument executeQuery.
      rst = getKernelBusinessConnection(pCommand).executePageableQuery(getRealCommand(pCommand), null, pPageSize);
      DLSession.getLogger().debug("SQL=" + pCommand + " PageSize=" + pPageSize + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      throw (new RuntimeException(pCommand, ex));
    }

    return (rst);
  }

  public PageableRecordSet executePageableQuery(String pCommand, Parameters parameters, int pPageSize) {
    PageableRecordSet rst;
    long time;

    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      rst = getKernelBusinessConnection(pCommand).executePageableQuery(getRealCommand(pCommand), parameters, pPageSize);
      DLSession.getLogger().debug("SQL=" + pCommand + " PageSize=" + pPageSize + " Parametros:" + parameters + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      throw (new RuntimeException(pCommand + " " + parameters, ex));
    }

    return (rst);
  }

  public PageableRecordSet executePageableQuery(String pCommand, Object value, DataType pDataType, int pPageSize) {
    PageableRecordSet rst;
    long time;

    if ((pCommand == null) || (pCommand.trim().equalsIgnoreCase("")))
      throw (new RuntimeException("La SQL no puede estár vacia"));
    try {
      time = System.currentTimeMillis();
      Parameters parameters = new Parameters(value, pDataType);
      rst = getKernelBusinessConnection(pCommand).executePageableQuery(getRealCommand(pCommand), parameters, pPageSize);
      DLSession.getLogger().debug("SQL=" + pCommand + " PageSize=" + pPageSize + " Parametro:" + parameters.get(0).toString() + " Duración:" + ((System.currentTimeMillis() - time) / 1000.0));
    } catch (Exception ex) {
      throw (new RuntimeException(pCommand + " Value=" + value + " DataType=" + pDataType, ex));
    }

    return (rst);
  }

  private KernelBusinessConnection getKernelBusinessConnection(String pCommand) {
    int fin;
    String trimCommand = pCommand.trim();

    String connectionName;
    // The name is taken between the leading '(' and the first ')'. For example, "( ) SELECT 1" has
    // a blank name and falls back to the default, while "(ventas) SELECT 1" selects "ventas". The
    // name itself is not trimmed, so "( ventas)" looks up " ventas".
    if (trimCommand.charAt(0) == '(') {
      fin = trimCommand.indexOf(")");
      connectionName = trimCommand.substring(1, fin);
      if (connectionName.trim().length() == 0)
        connectionName = _defaultConnection;
    } else {
      connectionName = _defaultConnection;
    }

    return (_kernelBusinessConnections.getKernelBusinessConnection(connectionName));
  }

  private String getRealCommand(String pCommand) {
    String realCommand;

    // The '(' test uses the trimmed command, but the cut uses the original string. Because indexOf
    // finds the same ')' either way, leading spaces do not shift the result, and the final trim
    // removes the space after the prefix.
    if (pCommand.trim().charAt(0) == '(')
      realCommand = pCommand.substring(pCommand.indexOf(")") + 1, pCommand.length());
    else
      realCommand = pCommand;

    return (realCommand.trim());
  }
}
