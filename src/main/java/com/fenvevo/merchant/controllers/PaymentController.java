/*
 * Listens on the app's event bus for payment-flow events, turns each into the matching RPC action
 * and posts it with the event's progress handler. Each subscriber pulls the fields it needs from
 * its event and builds one action. sendPaymentAction then picks the endpoint from the selected
 * reader type and hands the action to rpcManager. The only shared state is mApi, the endpoint used
 * when neither reader type is selected.
 */
package com.fenvevo.merchant.controllers;

import com.squareup.otto.Subscribe;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionAppSelection;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionCancelPayment;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendAdyenResponse;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendSignature;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionStartEmvFlow;
import com.fenvevo.merchant.Network.rpcActions.pinplus.rpcActionDeviceInfo;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles payment events from the readers and sends the matching actions to the server.
 */
public class PaymentController {

  /**
   * Default endpoint, consulted only when neither reader checked in sendPaymentAction is selected.
   */
  private Directive.Api mApi = Directive.Api.TXGW;

  public PaymentController() {
    // Registration happens per instance, so two live instances would each receive, and each send,
    // every event.
    CoreState.getBus().register(this);
  }

  @Subscribe
  public void sendReaderResponse(SendReaderResponseEvent event) {
    new StringBuilder("sendReaderResponse: event: ").append(event);
    String transactionId = event.getTransactionId();
    List<ReaderResponse> responses = event.getReaderResponses();
    Integer processingResult = event.getProcessingResult();
    rpcActionReaderResponses action;
    // The responses list takes precedence: with both present only the list is sent. With neither,
    // the exception is thrown during bus dispatch on the posting thread.
    if (responses != null) {
      action = new rpcActionReaderResponses(transactionId, responses);
    } else if (processingResult != null) {
      action = new rpcActionReaderResponses(transactionId, processingResult);
    } else {
      throw new IllegalStateException(
          "Invalid SendReaderResponse event: responses list or processing result required!");
    }
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendSignature(SendSignatureEvent event) {
    String transactionId = event.getTransactionId();
    // The entry is cast directly, so it must be a JSONObject or null; any other type stored under
    // the key throws ClassCastException.
    JSONObject signature = (JSONObject) event.getParams().get(Params.Key.SIGNATURE);
    rpcActionSendSignature action = new rpcActionSendSignature(transactionId, signature);
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendAdyenResponse(SendAdyenResponseEvent event) {
    // The whole event goes into the action, which reads what it needs from it.
    rpcActionSendAdyenResponse action = new rpcActionSendAdyenResponse(event);
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendStartEmvFlow(SendStartEmvFlowEvent event) {
    ReaderResponse response = event.getReaderResponse();
    CheckoutResponseData checkoutData = event.getCheckoutData();
    CardReaderDeviceInfo deviceInfo = event.getDeviceInfo();
    rpcActionStartEmvFlow action =
        new rpcActionStartEmvFlow(checkoutData, response, deviceInfo);
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendDeviceInfo(DeviceInfoEvent event) {
    ReaderResponse response = event.getReaderResponse();
    CheckoutResponseData checkoutData = event.getCheckoutData();
    rpcActionDeviceInfo action =
        new rpcActionDeviceInfo(checkoutData, response);
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendAppSelection(SendAppSelectionEvent event) {
    String transactionId = event.getTransactionId();
    Map<String, Object> responseParams = event.getReaderParams();
    rpcActionAppSelection action = new rpcActionAppSelection(transactionId, responseParams);
    sendPaymentAction(action, event);
  }

  @Subscribe
  public void sendCancel(SendCancelPaymentEvent event) {
    String transactionId = event.getTransactionId();
    EmvCancelReason reason = event.getReason();
    List<ReaderResponse> responses = event.getReaderResponses();
    // The cancel carries the reason and whatever reader responses the event holds.
    sendPaymentAction(new rpcActionCancelPayment(transactionId, reason, responses), event);
  }

  private void sendPaymentAction(rpcAction action, PaymentEvent event) {
    RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();
    // PIN-plus selection is checked first, so it wins if both checks are true. Example: with
    // neither reader selected and setApi never called, the action is routed to TXGW.
    if (CoreState.isPinPlusSelected()) {
      EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_PINPLUS_READER);
    } else if (CoreState.isMiuraReaderSelected()) {
      EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_ADYEN_PAYMENT);
    } else {
      EndpointResolver.setActionUrlForApi(action, mApi);
    }
    // The event's handler travels with the action into rpcManager.
    rpcManager.Instance().postAction(action, true, null, handler);
  }

  public Directive.Api getApi() {
    return mApi;
  }

  /**
   * Affects only actions sent afterwards, and only while neither reader is selected.
   */
  public void setApi(Directive.Api api) {
    mApi = api;
  }
}
