package ru.fentetec.platform.core.container.orm;

import java.io.Serializable;

import ru.fentetec.platform.core.container.util.CoreObjectUtils;
import ru.fentetec.platform.core.container.util.ToString;

/**
 * Класс сообщения.
 * 
 */
public class Message extends CoreObject implements Serializable {

  private static final long serialVersionUID = -1680784013736667735L;
  private String topic;
  private String code;
  private String text;

  /**
   * @return Тема сообщения.
   */
  @ToString
  public String getTopic() {
    return topic;
  }

  /**
   * Устанавливает тему сообщения.
   * 
   * @param topic Тема сообщения.
   */
  public void setTopic(String topic) {
    this.topic = topic;
  }

  /**
   * @return Код сообщения.
   */
  @ToString
  public String getCode() {
    return code;
  }

  /**
   * Устанавливает код сообщения.
   * 
   * @param code Код сообщения.
   */
  public void setCode(String code) {
    this.code = code;
  }

  /**
   * @return Текст сообщения.
   */
  @ToString
  public String getText() {
    return text;
  }

  /**
   * Устанавливает текст сообщения.
   * 
   * @param text Текст сообщения.
   */
  public void setText(String text) {
    this.text = text;
  }

  /*
   * (non-Javadoc)
   * 
   * @see ru.fentetec.platform.core.container.orm.CoreObject#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Message) {
      Message other = (Message) obj;
      // Only topic and code form the key; text is ignored, so messages that differ only in text
      // are equal.
      return CoreObjectUtils.compositeEquals(topic, code, other.topic, other.code);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same key fields as equals, topic and code, and leaves out text.
    return CoreObjectUtils.compositeHashCode(topic, code);
  }

}
