/*
 * Declares five operations, each taking one element named request. syncAction, batchSync and
 * transactionSync return nothing. diagnoseSync and logSync both take a DiagnoseSyncRequest.
 * logSync returns LogSyncResponse and diagnoseSync returns its subclass DiagnoseSyncResponse, so
 * both answers carry the same status field.
 */
package com.adyen.services.posregistersync;

import com.adyen.services.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The provider's sync service; the library calls its operations by name.
 */
@WebService
public interface PosRegisterSyncService {

    @WebMethod
    public void syncAction(@WebParam(name = "request") final SyncActionRequest request) throws ServiceException;

    @WebMethod
    public void batchSync(@WebParam(name = "request") final BatchSyncRequest request) throws ServiceException;

    @WebMethod
    public void transactionSync(@WebParam(name = "request") final TransactionSyncRequest request) throws ServiceException;

    @WebMethod
    @WebResult(name = "response")
    public DiagnoseSyncResponse diagnoseSync(@WebParam(name = "request") final DiagnoseSyncRequest request) throws ServiceException;

    /**
     * Takes the same request type as diagnoseSync; only the operation name and the declared result
     * class differ.
     */
    @WebMethod
    @WebResult(name = "response")
    public LogSyncResponse logSync(@WebParam(name = "request") final DiagnoseSyncRequest request) throws ServiceException;
}
