/*
 * gRPC bindings for one service with a single unary call, SendInput, which sends a
 * SendInputRequest and gets back one DisplayState. Async, blocking and future client stubs all
 * send the call through the same lazily built method descriptor. On the server, TerminalImplBase
 * binds that descriptor to MethodHandlers, which routes each request by a numeric method id to the
 * sendInput override. The descriptor suppliers tie the method and service to the protobuf file
 * descriptor from BridatraNetProto for reflection.
 */
package com.bridatra.networking;

public final class TerminalGrpc {

  private TerminalGrpc() {}

  /**
   * Calls are routed on the wire as bridatra_networking.Terminal/SendInput, so this must match
   * the server's service name exactly.
   */
  public static final String SERVICE_NAME = "bridatra_networking.Terminal";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<SendInputRequest,
      DisplayState> getSendInputMethod;

  /**
   * Double-checked locking: the volatile field is copied to a local so calls after the first take
   * no lock. The second check inside the synchronized block stops two racing threads from each
   * building a descriptor, so every caller gets the same instance.
   */
  public static io.grpc.MethodDescriptor<SendInputRequest,
      DisplayState> getSendInputMethod() {
    io.grpc.MethodDescriptor<SendInputRequest, DisplayState> getSendInputMethod;
    if ((getSendInputMethod = TerminalGrpc.getSendInputMethod) == null) {
      synchronized (TerminalGrpc.class) {
        if ((getSendInputMethod = TerminalGrpc.getSendInputMethod) == null) {
          // The marshallers use the messages' default instances to parse bytes into
          // SendInputRequest and DisplayState. UNARY means exactly one request and one response
          // per call.
          TerminalGrpc.getSendInputMethod = getSendInputMethod =
              io.grpc.MethodDescriptor.<SendInputRequest, DisplayState>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SendInput"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SendInputRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  DisplayState.getDefaultInstance()))
              .setSchemaDescriptor(new TerminalMethodDescriptorSupplier("SendInput"))
              .build();
        }
      }
    }
    return getSendInputMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TerminalStub newStub(io.grpc.Channel channel) {
    // AbstractStub uses this factory to create the first stub on the channel, with default call
    // options.
    io.grpc.stub.AbstractStub.StubFactory<TerminalStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TerminalStub>() {
        @java.lang.Override
        public TerminalStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new TerminalStub(channel, options);
        }
      };
    return TerminalStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static TerminalBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TerminalBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TerminalBlockingStub>() {
        @java.lang.Override
        public TerminalBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new TerminalBlockingStub(channel, options);
        }
      };
    return TerminalBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
   */
  public static TerminalFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<TerminalFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TerminalFutureStub>() {
        @java.lang.Override
        public TerminalFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new TerminalFutureStub(channel, options);
        }
      };
    return TerminalFutureStub.newStub(factory, channel);
  }

  public static abstract class TerminalImplBase implements io.grpc.BindableService {

    /**
     * The default body answers the call with an UNIMPLEMENTED status, so a server subclass must
     * override this to serve SendInput.
     */
    public void sendInput(SendInputRequest request,
        io.grpc.stub.StreamObserver<DisplayState> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendInputMethod(), responseObserver);
    }

    /**
     * This is final so the routing cannot be changed by subclasses. It wraps this instance in
     * MethodHandlers with METHODID_SEND_INPUT, so incoming SendInput calls reach the sendInput
     * override.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getSendInputMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SendInputRequest,
                DisplayState>(
                  this, METHODID_SEND_INPUT)))
          .build();
    }
  }

  public static final class TerminalStub extends io.grpc.stub.AbstractAsyncStub<TerminalStub> {
    private TerminalStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build when deriving a copy with changed call options, for example a
     * deadline, so each derived stub keeps this concrete type.
     */
    @java.lang.Override
    protected TerminalStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TerminalStub(channel, callOptions);
    }

    /**
     * Returns at once; the reply or failure is delivered later through responseObserver.
     */
    public void sendInput(SendInputRequest request,
        io.grpc.stub.StreamObserver<DisplayState> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSendInputMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class TerminalBlockingStub extends io.grpc.stub.AbstractBlockingStub<TerminalBlockingStub> {
    private TerminalBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TerminalBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TerminalBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the server answers; a failed call surfaces as a runtime
     * exception instead of a return value.
     */
    public DisplayState sendInput(SendInputRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSendInputMethod(), getCallOptions(), request);
    }
  }

  public static final class TerminalFutureStub extends io.grpc.stub.AbstractFutureStub<TerminalFutureStub> {
    private TerminalFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TerminalFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TerminalFutureStub(channel, callOptions);
    }

    /**
     * Returns at once with a future that completes with the DisplayState or fails with the call's
     * error.
     */
    public com.google.common.util.concurrent.ListenableFuture<DisplayState> sendInput(
        SendInputRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSendInputMethod(), getCallOptions()), request);
    }
  }

  /**
   * The id passed by bindService; it must match the case in MethodHandlers.invoke or dispatch hits
   * the AssertionError.
   */
  private static final int METHODID_SEND_INPUT = 0;

  /**
   * Implements all four gRPC handler shapes, but only the unary invoke has a case. The service
   * defines no streaming method, so the streaming entry point is never bound.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final TerminalImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(TerminalImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // A methodId with no matching case cannot come from bindService, so it is treated as an
      // internal error.
      switch (methodId) {
        case METHODID_SEND_INPUT:
          serviceImpl.sendInput((SendInputRequest) request,
              (io.grpc.stub.StreamObserver<DisplayState>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // There are no cases here, so any call throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Gives gRPC reflection the protobuf descriptors. The service is looked up by the name Terminal
   * inside the file returned by BridatraNetProto.
   */
  private static abstract class TerminalBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TerminalBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return BridatraNetProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("Terminal");
    }
  }

  private static final class TerminalFileDescriptorSupplier
      extends TerminalBaseDescriptorSupplier {
    TerminalFileDescriptorSupplier() {}
  }

  /**
   * methodName must equal the name in the proto ("SendInput"); otherwise findMethodByName finds
   * nothing.
   */
  private static final class TerminalMethodDescriptorSupplier
      extends TerminalBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    TerminalMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as getSendInputMethod. The nested call to
   * getSendInputMethod locks TerminalGrpc.class again, which is allowed because Java monitors are
   * reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TerminalGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TerminalFileDescriptorSupplier())
              .addMethod(getSendInputMethod())
              .build();
        }
      }
    }
    return result;
  }
}
