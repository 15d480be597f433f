/*
 * Handler contract: process answers a request with a reply; processReply handles replies.
 */
package unnamed;

public interface MessageProcessor
{
  Message process(Message message);

  void processReply(Message message);
}
