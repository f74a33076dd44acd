package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Информация об одном изменении в diff с номерами строк. Диапазоны 1-based inclusive; всегда
 * startLine <= endLine. Для пустой стороны edit (нет строк содержимого: new у DELETED, old у ADDED)
 * startLine == endLine — якорь позиции вставки/удаления, а не одна строка содержимого.
 */
@Schema(
    name = "LineChange",
    description =
        "Информация об одном изменении в diff с номерами строк. Диапазоны 1-based inclusive; всегда startLine <="
            + " endLine. Для пустой стороны edit (нет строк содержимого: new у DELETED, old у ADDED) startLine =="
            + " endLine — якорь позиции вставки/удаления, а не одна строка содержимого. ")
public class LineChange {

  /** Тип изменения */
  public enum TypeEnum {
    /**
     * Jackson reads and writes these constants through the value string, not the constant name, so
     * changing a value string changes the JSON contract.
     */
    ADDED("ADDED"),

    DELETED("DELETED"),

    MODIFIED("MODIFIED");

    private final String value;

    TypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Matching is exact and case-sensitive. An unknown value throws instead of returning null, so
     * deserializing an unknown type fails. A null input also throws, because no constant's value
     * equals null.
     */
    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * The range rules in the class doc are not checked anywhere in this class, so whoever fills
   * these fields must keep them. For example, old lines 3..5 replaced by new lines 3..4 give a
   * MODIFIED change with oldStartLine=3, oldEndLine=5, newStartLine=3 and newEndLine=4.
   */
  private @Nullable Integer oldStartLine;

  private @Nullable Integer oldEndLine;

  private @Nullable Integer newStartLine;

  private @Nullable Integer newEndLine;

  private @Nullable TypeEnum type;

  public LineChange() {
    super();
  }

  /**
   * Constructor with all args parameters
   *
   * @param oldStartLine Номер строки начала в старом файле (1-based inclusive). Всегда oldStartLine
   *     <= oldEndLine. Для ADDED (пустая old-сторона) — якорь start == end.
   * @param oldEndLine Номер строки конца в старом файле (1-based inclusive). Для пустой old-стороны
   *     равен oldStartLine (якорь).
   * @param newStartLine Номер строки начала в новом файле (1-based inclusive). Всегда newStartLine
   *     <= newEndLine. Для DELETED (пустая new-сторона) — якорь start == end.
   * @param newEndLine Номер строки конца в новом файле (1-based inclusive). Для пустой new-стороны
   *     равен newStartLine (якорь).
   * @param type Тип изменения
   */
  public LineChange(
      @Nullable Integer oldStartLine,
      @Nullable Integer oldEndLine,
      @Nullable Integer newStartLine,
      @Nullable Integer newEndLine,
      @Nullable TypeEnum type) {
    this.oldStartLine = oldStartLine;
    this.oldEndLine = oldEndLine;
    this.newStartLine = newStartLine;
    this.newEndLine = newEndLine;
    this.type = type;
  }

  /**
   * Fluent setter that returns this so calls can be chained. Unlike the builder, it changes this
   * instance in place.
   */
  public LineChange oldStartLine(@Nullable Integer oldStartLine) {
    this.oldStartLine = oldStartLine;
    return this;
  }

  /**
   * Номер строки начала в старом файле (1-based inclusive). Всегда oldStartLine <= oldEndLine. Для
   * ADDED (пустая old-сторона) — якорь start == end.
   *
   * @return oldStartLine
   */
  @Schema(
      name = "oldStartLine",
      example = "1",
      description =
          "Номер строки начала в старом файле (1-based inclusive). Всегда oldStartLine <= oldEndLine. Для ADDED (пустая"
              + " old-сторона) — якорь start == end. ",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("oldStartLine")
  public @Nullable Integer getOldStartLine() {
    return oldStartLine;
  }

  @JsonProperty("oldStartLine")
  public void setOldStartLine(@Nullable Integer oldStartLine) {
    this.oldStartLine = oldStartLine;
  }

  public LineChange oldEndLine(@Nullable Integer oldEndLine) {
    this.oldEndLine = oldEndLine;
    return this;
  }

  /**
   * Номер строки конца в старом файле (1-based inclusive). Для пустой old-стороны равен
   * oldStartLine (якорь).
   *
   * @return oldEndLine
   */
  @Schema(
      name = "oldEndLine",
      example = "1",
      description =
          "Номер строки конца в старом файле (1-based inclusive). Для пустой old-стороны равен oldStartLine (якорь). ",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("oldEndLine")
  public @Nullable Integer getOldEndLine() {
    return oldEndLine;
  }

  @JsonProperty("oldEndLine")
  public void setOldEndLine(@Nullable Integer oldEndLine) {
    this.oldEndLine = oldEndLine;
  }

  public LineChange newStartLine(@Nullable Integer newStartLine) {
    this.newStartLine = newStartLine;
    return this;
  }

  /**
   * Номер строки начала в новом файле (1-based inclusive). Всегда newStartLine <= newEndLine. Для
   * DELETED (пустая new-сторона) — якорь start == end.
   *
   * @return newStartLine
   */
  @Schema(
      name = "newStartLine",
      example = "1",
      description =
          "Номер строки начала в новом файле (1-based inclusive). Всегда newStartLine <= newEndLine. Для DELETED (пустая"
              + " new-сторона) — якорь start == end. ",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("newStartLine")
  public @Nullable Integer getNewStartLine() {
    return newStartLine;
  }

  @JsonProperty("newStartLine")
  public void setNewStartLine(@Nullable Integer newStartLine) {
    this.newStartLine = newStartLine;
  }

  public LineChange newEndLine(@Nullable Integer newEndLine) {
    this.newEndLine = newEndLine;
    return this;
  }

  /**
   * Номер строки конца в новом файле (1-based inclusive). Для пустой new-стороны равен newStartLine
   * (якорь).
   *
   * @return newEndLine
   */
  @Schema(
      name = "newEndLine",
      example = "1",
      description =
          "Номер строки конца в новом файле (1-based inclusive). Для пустой new-стороны равен newStartLine (якорь). ",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("newEndLine")
  public @Nullable Integer getNewEndLine() {
    return newEndLine;
  }

  @JsonProperty("newEndLine")
  public void setNewEndLine(@Nullable Integer newEndLine) {
    this.newEndLine = newEndLine;
  }

  public LineChange type(@Nullable TypeEnum type) {
    this.type = type;
    return this;
  }

  /**
   * Тип изменения
   *
   * @return type
   */
  @Schema(
      name = "type",
      description = "Тип изменения",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public @Nullable TypeEnum getType() {
    return type;
  }

  @JsonProperty("type")
  public void setType(@Nullable TypeEnum type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LineChange lineChange = (LineChange) o;
    // Equality covers all five fields, including type. The getClass check means an instance of a
    // subclass is never equal to a LineChange.
    return Objects.equals(this.oldStartLine, lineChange.oldStartLine)
        && Objects.equals(this.oldEndLine, lineChange.oldEndLine)
        && Objects.equals(this.newStartLine, lineChange.newStartLine)
        && Objects.equals(this.newEndLine, lineChange.newEndLine)
        && Objects.equals(this.type, lineChange.type);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, which keeps equal objects in the same hash bucket.
    return Objects.hash(oldStartLine, oldEndLine, newStartLine, newEndLine, type);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LineChange {\n");
    sb.append("    oldStartLine: ").append(toIndentedString(oldStartLine)).append("\n");
    sb.append("    oldEndLine: ").append(toIndentedString(oldEndLine)).append("\n");
    sb.append("    newStartLine: ").append(toIndentedString(newStartLine)).append("\n");
    sb.append("    newEndLine: ").append(toIndentedString(newEndLine)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Indents continuation lines so multi-line nested values stay aligned inside the toString
    // block.
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }

  /**
   * The builder fills one mutable LineChange in place. There is no separate validation step at
   * build time.
   */
  public static class Builder {

    private LineChange instance;

    public Builder() {
      this(new LineChange());
    }

    protected Builder(LineChange instance) {
      this.instance = instance;
    }

    /**
     * Copies each field into the builder's own instance. Integer and enum values are immutable, so
     * the copy shares no mutable state with the source.
     */
    protected Builder copyOf(LineChange value) {
      this.instance.setOldStartLine(value.oldStartLine);
      this.instance.setOldEndLine(value.oldEndLine);
      this.instance.setNewStartLine(value.newStartLine);
      this.instance.setNewEndLine(value.newEndLine);
      this.instance.setType(value.type);
      return this;
    }

    public LineChange.Builder oldStartLine(Integer oldStartLine) {
      this.instance.oldStartLine(oldStartLine);
      return this;
    }

    public LineChange.Builder oldEndLine(Integer oldEndLine) {
      this.instance.oldEndLine(oldEndLine);
      return this;
    }

    public LineChange.Builder newStartLine(Integer newStartLine) {
      this.instance.newStartLine(newStartLine);
      return this;
    }

    public LineChange.Builder newEndLine(Integer newEndLine) {
      this.instance.newEndLine(newEndLine);
      return this;
    }

    public LineChange.Builder type(TypeEnum type) {
      this.instance.type(type);
      return this;
    }

    /**
     * returns a built LineChange instance.
     *
     * <p>The builder is not reusable.
     */
    public LineChange build() {
      // The builder can be used only once. After build, instance is null, so a second build
      // returns null and any setter throws NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build, this prints "null" for the instance.
      return getClass() + "=(" + instance + ")";
    }
  }

  /** Create a builder with no initialized field. */
  public static LineChange.Builder builder() {
    return new LineChange.Builder();
  }

  /** Create a builder with all fields initialized from {@code this} instance. */
  public LineChange.Builder toBuilder() {
    // Starts from a fresh instance, so later builder calls never change this object.
    LineChange.Builder builder = new LineChange.Builder();
    return builder.copyOf(this);
  }
}
