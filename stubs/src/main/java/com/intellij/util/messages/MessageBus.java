// Stand-in for the IntelliJ platform: a synchronous message bus; an application bus also delivers to its project buses.
package com.intellij.util.messages;

import com.intellij.openapi.diagnostic.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private static final Logger LOG = Logger.getInstance(MessageBus.class);
  private final MessageBus myParent;
  private final List<MessageBus> myChildren = new CopyOnWriteArrayList<>();
  private final List<Connection> myConnections = new CopyOnWriteArrayList<>();

  public MessageBus(MessageBus parent) {
    myParent = parent;
    if (parent != null) parent.myChildren.add(this);
  }

  public MessageBusConnection connect() {
    Connection connection = new Connection();
    myConnections.add(connection);
    return connection;
  }

  /** A proxy whose calls are delivered at once to every subscriber of the topic, here and on child buses. */
  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> type = topic.getListenerClass();
    return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      deliver(topic, method, args);
      return null;
    });
  }

  private void deliver(Topic<?> topic, Method method, Object[] args) {
    for (Connection connection : myConnections) {
      for (Object handler : connection.handlersFor(topic)) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          LOG.error(e.getCause());
        }
        catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    for (MessageBus child : myChildren) child.deliver(topic, method, args);
  }

  public void dispose() {
    myConnections.clear();
    if (myParent != null) myParent.myChildren.remove(this);
  }

  private final class Connection implements MessageBusConnection {
    private final List<Object[]> mySubscriptions = new CopyOnWriteArrayList<>();

    @Override
    public <L> void subscribe(Topic<L> topic, L handler) { mySubscriptions.add(new Object[]{topic, handler}); }

    List<Object> handlersFor(Topic<?> topic) {
      List<Object> result = new ArrayList<>();
      for (Object[] s : mySubscriptions) {
        Topic<?> t = (Topic<?>) s[0];
        // Here a handler also receives calls published on a different Topic object with the same
        // listener interface. The platform bus keys subscriptions by the topic object itself.
        if (t == topic || t.getListenerClass() == topic.getListenerClass()) result.add(s[1]);
      }
      return result;
    }

    @Override
    public void disconnect() {
      mySubscriptions.clear();
      myConnections.remove(this);
    }
  }
}
