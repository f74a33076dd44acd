package pro.drarinia.axenapi.web.model;

/**
 * Модель из сигнатуры GitCommandService; операция, которая её использует, здесь не поддерживается.
 */
public class FileDiff {
}
